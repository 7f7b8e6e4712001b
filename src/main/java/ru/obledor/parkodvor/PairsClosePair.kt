/*
 * Function object that calls closePair on the given AppModel.
 */
package ru.obledor.parkodvor

private class PairsClosePair(
    private val receiver: AppModel,
) : () -> Unit {
    override fun invoke() {
        receiver.closePair()
    }
}
