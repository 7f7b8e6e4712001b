/*
 * Function object that calls readAll on the given AppModel.
 */
package ru.obledor.parkodvor

private class InboxReadAll(
    private val receiver: AppModel,
) : () -> Unit {
    override fun invoke() {
        receiver.readAll()
    }
}
