/*
 * Shows a call screen only while the account tag in its launch intent matches the one stored in
 * the vault settings. onCreate checks the tag, reads the call and pair ids and passes them to a
 * StartCallAction content. startCall checks the tag again, launches CallService in the foreground
 * and reports the outcome through shared Compose states.
 */
package ru.obledor.parkodvor;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import common.StartCallAction;

import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class CallActivity extends ComponentActivity {
    public static final boolean unwrapBoolean(MutableState<Boolean> state) {
        return state.getValue();
    }

    // Starts the call service, or closes the screen if the signed-in account has changed.
    public static final void startCall(String accountTag, SessionVault vault, CallActivity activity, long callId, long pairId,
            MutableState<Boolean> acceptState, MutableState<Boolean> startedState, MutableState<String> errorState) {
        // A tag that no longer matches when the call starts closes the screen, so the service
        // never starts for another account.
        if (!accountTag.equals(DataKt.text(vault.read(), "account_tag", ""))) {
            activity.finish();
            return;
        }
        // The accept flag is read from acceptState at this moment, not when the screen was
        // created.
        Intent intent = new Intent(activity, CallService.class).putExtra("call_id", callId).putExtra("pair_id", pairId)
                .putExtra("account_tag", accountTag).putExtra("accept", acceptState.getValue().booleanValue());
        try {
            activity.startForegroundService(intent);
            // On success the started flag is set and any earlier error is cleared.
            startedState.setValue(Boolean.TRUE);
            errorState.setValue(null);
        } catch (Exception e) {
            // Any exception leaves startedState untouched and only stores this message.
            errorState.setValue("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043d\u0430\u0447\u0430\u0442\u044c \u0437\u0432\u043e\u043d\u043e\u043a. \u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435.");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String accountTag = getIntent().getStringExtra("account_tag");
        // A missing extra becomes empty, which the blank check below then rejects.
        final String safeTag = accountTag != null ? accountTag : "";
        final SessionVault vault = new SessionVault(this);
        if (StringsKt.isBlank(safeTag) || !safeTag.equals(DataKt.text(vault.read(), "account_tag", ""))) {
            finish();
            return;
        }

        // Missing ids default to 0 and are passed on without further checks.
        final long callId = getIntent().getLongExtra("call_id", 0L);
        final long pairId = getIntent().getLongExtra("pair_id", 0L);
        StartCallAction content = new StartCallAction(safeTag, vault, this, callId, pairId, 0);
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(1406701717, true, content));
    }
}
