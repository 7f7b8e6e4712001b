/*
 * Function object that calls loadOlder on the given AppModel.
 */
package ru.obledor.parkodvor

private class InboxLoadOlder(
    private val receiver: AppModel,
) : () -> Unit {
    override fun invoke() {
        receiver.loadOlder()
    }
}
