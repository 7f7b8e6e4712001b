/*
 * Function object that calls registerPush on the given AppModel.
 */
package ru.obledor.parkodvor

private class ProfileRegisterPush(
    private val receiver: AppModel,
) : () -> Unit {
    override fun invoke() {
        receiver.registerPush()
    }
}
