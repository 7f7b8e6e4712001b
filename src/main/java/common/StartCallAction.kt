package common

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import gb.CallStateHolder
import gb.formatStatus
import ru.obledor.parkodvor.CallActivity
import ru.obledor.parkodvor.CallService
import ru.obledor.parkodvor.SessionVault

/**
 * The call screen: the current call's status and error, and the buttons that start, answer or
 * control it. An outgoing call (callId 0) is started with one button, an incoming one is accepted
 * or declined; while the started call runs, end, microphone and speaker reach CallService.
 */
@Composable
fun CallScreen(accountTag: String, vault: SessionVault, activity: CallActivity, callId: Long, pairId: Long) {
    val accept = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val state by CallStateHolder.state.collectAsState()
    // A terminal status brings back the start buttons, so a finished call can be tried again.
    val running = started.value && state.status !in listOf("ended", "failed", "busy", "declined")
    // The notification's actions go to CallService with the same action names it declares.
    val control = { action: String -> activity.startService(Intent(activity, CallService::class.java).setAction(action)) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(state.name, style = MaterialTheme.typography.headlineSmall)
                Text(formatStatus(state.status))
                (error.value ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (running) {
                    Button(onClick = { control(CallService.ACTION_END) }) { Text("Завершить") }
                    OutlinedButton(onClick = { control(CallService.ACTION_MUTE) }) { Text("Микрофон") }
                    OutlinedButton(onClick = { control(CallService.ACTION_SPEAKER) }) { Text("Динамик") }
                } else if (callId == 0L) {
                    Button(onClick = {
                        CallActivity.startCall(accountTag, vault, activity, callId, pairId, accept, started, error)
                    }) { Text("Позвонить") }
                } else {
                    Button(onClick = {
                        accept.value = true
                        CallActivity.startCall(accountTag, vault, activity, callId, pairId, accept, started, error)
                    }) { Text("Принять") }
                    OutlinedButton(onClick = {
                        accept.value = false
                        CallActivity.startCall(accountTag, vault, activity, callId, pairId, accept, started, error)
                    }) { Text("Отклонить") }
                }
            }
        }
    }
}
