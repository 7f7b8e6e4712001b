/*
 * Builds the onboarding screens for a courtyard parking app in Jetpack Compose: a full-screen
 * three-page intro dialog, a setup checklist and a help FAQ. WelcomeTour picks its page content
 * from welcomeSteps by an index kept in saveable state, and hands every exit back to the caller
 * through the close and setup callbacks. SetupGuide works out progress from the AppModel profile,
 * the vehicle list and the system notification permission read by notificationsEnabled. It draws
 * each step with FeatureAction and reports taps as string keys through action. HelpCenter draws
 * collapsible question cards and passes replay straight to its last button.
 */
package ru.obledor.parkodvor

import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val welcomeSteps = listOf(
    WelcomeStep(Icons.Filled.Home, "Ваш двор. Ваши соседи.", "Выберите дом — увидите предложения и запросы рядом.", "Квартира не нужна. Точку дома можно уточнить на карте."),
    WelcomeStep(Icons.Filled.Schedule, "Меньше кругов по двору", "Сообщите, когда уезжаете, или найдите соседа, который освобождает место.", "Укажите время и ориентир. Соседу будет проще найти вас."),
    WelcomeStep(Icons.Filled.ChatBubbleOutline, "Договорённость под рукой", "После отклика здесь появятся встреча, время прибытия и чат с соседом.", "Следите за подтверждением встречи. Карта сама по себе не гарантирует свободное место."),
)

/**
 * Asks the system NotificationManager whether the app may post notifications at all; this is the
 * app-wide switch, not the state of any single channel.
 */
fun notificationsEnabled(context: Context): Boolean {
    return context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
}

@Composable
fun WelcomeTour(close: () -> Unit, setup: () -> Unit) {
    // page indexes welcomeSteps and survives configuration changes. It stays within 0..lastIndex
    // because the forward button only increments it below lastIndex and the back button only
    // appears above 0.
    var page by rememberSaveable { mutableIntStateOf(0) }
    val step = welcomeSteps[page]
    // Turning off usePlatformDefaultWidth lets the dialog fill the screen. A back press or any
    // other dismiss request calls close, the same as the skip button.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.safeDrawingPadding().padding(24.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ПАРКОДВОР", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    TextButton(close) { Text("Пропустить") }
                }
                // weight(1f) gives the scrollable content whatever height is left, so the dots,
                // counter and buttons below stay pinned to the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    Spacer(Modifier.height(12.dp))
                    // The hero card is layered from back to front: a translucent 132dp circle,
                    // then a 96dp rounded square holding the 54dp step icon, then a white badge
                    // pinned to the bottom-end corner.
                    Box(Modifier.fillMaxWidth().height(200.dp).background(Brush.linearGradient(listOf(ParkodvorColors.blue, ParkodvorColors.violet)), RoundedCornerShape(32.dp)), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(132.dp).background(Color.White.copy(.10f), CircleShape))
                        Box(Modifier.size(96.dp).background(Color.White.copy(.14f), RoundedCornerShape(28.dp)), contentAlignment = Alignment.Center) {
                            Icon(step.icon, null, Modifier.size(54.dp), tint = Color.White)
                        }
                        Surface(Modifier.align(Alignment.BottomEnd).padding(16.dp), shape = RoundedCornerShape(16.dp), color = Color.White) {
                            // The badge label is picked by page from its own three-item list
                            // rather than from WelcomeStep.
                            Text(listOf("Рядом с домом", "Выезд в удобное время", "Связь с соседом")[page], Modifier.padding(12.dp), color = ParkodvorColors.violet, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                    Text(step.title, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
                    Text(step.body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Filled.Lightbulb, null)
                            Text(step.detail, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // One dot per step; the current page's dot is drawn larger (10dp against 8dp)
                    // and in the primary colour.
                    welcomeSteps.indices.forEach { index ->
                        Box(Modifier.padding(4.dp).size(if (page == index) 10.dp else 8.dp).background(if (page == index) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape))
                    }
                }
                // Shows the page one-based, so on page index 2 of three steps it reads "3 из 3".
                Text("${page + 1} из ${welcomeSteps.size}", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.labelMedium)
                // With three steps lastIndex is 2: on pages 0 and 1 the button advances, and on
                // page 2 it calls setup instead. The tour does not close itself here, so the
                // caller decides what happens to the dialog.
                ParkodvorButton({ if (page < welcomeSteps.lastIndex) page++ else setup() }) {
                    Text(if (page < welcomeSteps.lastIndex) "Дальше" else "Настроить мой двор")
                }
                if (page > 0) TextButton({ page-- }, Modifier.align(Alignment.CenterHorizontally)) { Text("Назад") }
            }
        }
    }
}

@Composable
fun FeatureAction(icon: ImageVector, title: String, subtitle: String, done: Boolean = false, onClick: () -> Unit) {
    Surface(onClick, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(if (done) Icons.Filled.CheckCircle else icon, null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Filled.ChevronRight, null)
        }
    }
}

@Composable
fun SetupGuide(model: AppModel, action: (String) -> Unit) {
    // Counts the house step as done when the profile has any non-null child named "house",
    // whatever its contents.
    val home = model.profile.child("house") != null
    val car = model.vehicles.isNotEmpty()
    // Read during composition, so the flag only refreshes when SetupGuide recomposes; nothing here
    // listens for permission changes made in system settings.
    val push = notificationsEnabled(LocalContext.current)
    // done counts the true flags out of three. For example, a chosen house and enabled
    // notifications with no vehicles give 2, so the bar shows 2/3 and the label reads "2 из 3".
    val done = listOf(home, car, push).count { it }
    Text("Ваш двор начинается с вас", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text("Три простых шага. Автомобиль и уведомления можно настроить позже.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The divisor 3f and the "из 3" text assume exactly the three flags counted above.
    LinearProgressIndicator({ done / 3f }, Modifier.fillMaxWidth())
    Text("Настроено: $done из 3", style = MaterialTheme.typography.labelLarge)
    // The strings passed to action ("home", "garage", "notifications", "pairs") are the keys the
    // caller dispatches on and must match its handler.
    FeatureAction(Icons.Filled.Home, "Выберите свой дом", if (home) "Дом добавлен · можно изменить" else "Адресные подсказки и точка на карте", home) { action("home") }
    // When vehicles exist, the subtitle shows their count instead of the prompt.
    FeatureAction(Icons.Filled.DirectionsCar, "Добавьте автомобиль", if (car) "В гараже: ${model.vehicles.size}" else "Чтобы сосед мог позвать, если машина мешает", car) { action("garage") }
    FeatureAction(Icons.Filled.NotificationsNone, "Проверьте уведомления", if (push) "Системное разрешение включено · настройте события" else "Отклики и сообщения о встрече", push) { action("notifications") }
    // This exit is offered whatever the progress, so finishing the checklist is never required.
    TextButton({ action("pairs") }) { Text("Готово — перейти ко встречам") }
}

@Composable
fun HelpCenter(replay: () -> Unit) {
    // Like SetupGuide, this emits its children without its own container, so the caller's layout
    // arranges and scrolls them.
    Text("С чего начать", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text("Выберите дом, найдите предложение на карте или сообщите о своём выезде.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Each pair is a question and its answer. The question text is also the key for the saved
    // expanded flag, so rewording a question drops its remembered state.
    listOf(
        "Как получить место?" to "Откройте метку «Уезжают», выберите предложение и укажите, через сколько будете. Откройте встречу, проверьте её статус и при необходимости напишите соседу.",
        "Как сообщить о выезде?" to "Нажмите «Уезжаю», подтвердите точку, укажите время и сколько сможете подождать. Добавьте ориентир или фото — так вас легче найти.",
        "Где переписка?" to "Откройте «Встречи» и нужную договорённость. Внизу находятся переписка и быстрые ответы. Сообщение не заменяет подтверждение встречи.",
        "Если машина мешает проезду" to "Откройте «Моя машина» на карте и «Мешают проезду». Введите точный номер с регионом. Сигнал получит зарегистрированный владелец, если он разрешил такие обращения.",
        "Почему нет предложений?" to "Проверьте выбранный дом и фильтр карты. Возможно, во дворе пока никто не сообщил о выезде. Можно создать запрос на место или пригласить соседей.",
        "Почему не приходят уведомления?" to "Откройте «Профиль → Уведомления»: проверьте подключение, системное разрешение и тихие часы. На Redmi также могут действовать ограничения батареи.",
        "Можно ли перекрыть соседа?" to "Указанное время выезда не означает согласия перекрыть машину. Сначала договоритесь с владельцем. Учитывайте, что планы могут измениться.",
    ).forEach { (q, a) ->
        // Expanded state is saved per question
        var expanded by rememberSaveable(q) { mutableStateOf(false) }
        // Tapping anywhere on the card toggles the answer, not only the chevron.
        Surface(onClick = { expanded = !expanded }, shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row {
                    Text(q, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The content description changes with the state, so accessibility services
                    // announce whether the tap will collapse or expand the answer.
                    Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, if (expanded) "Свернуть ответ" else "Показать ответ")
                }
                if (expanded) Text(a, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // Calls replay directly; HelpCenter keeps no state about whether the tour was shown.
    TextButton(replay) { Text("Посмотреть введение ещё раз") }
}
