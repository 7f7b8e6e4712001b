package common;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import ru.obledor.parkodvor.CallActivity;
import ru.obledor.parkodvor.SessionVault;

/**
 * The call screen's content for CallActivity: a Java composable body that calls the compiled
 * form of the Kotlin composable CallScreen in StartCallAction.kt.
 */
public final class StartCallAction implements Function2<Composer, Integer, Unit> {
    private final String accountTag;
    private final SessionVault vault;
    private final CallActivity activity;
    private final long callId;
    private final long pairId;

    // changed is the caller's change mask; CallScreen is always composed with 0.
    public StartCallAction(String accountTag, SessionVault vault, CallActivity activity, long callId, long pairId,
            int changed) {
        this.accountTag = accountTag;
        this.vault = vault;
        this.activity = activity;
        this.callId = callId;
        this.pairId = pairId;
    }

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        StartCallActionKt.CallScreen(accountTag, vault, activity, callId, pairId, composer, 0);
        return Unit.INSTANCE;
    }
}
