/*
 * Builds Compose dialogs for picking a minutes value and for account security actions.
 * MinutesDialog keeps the entered text as digits only: a chip sets the text directly, and typing
 * filters the input. SecurityDialog keeps four remembered locals. The mode value chooses which
 * password form is shown, password and next hold the typed values, and confirmation opens a second
 * alert before deletion. SecurityDialog loads the sessions first, then sends each confirmed action
 * to AppModel.
 */
package ru.obledor.parkodvor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Minutes input limited to two digits; confirm is enabled only for 0..60.
@Composable fun MinutesDialog(title:String,close:()->Unit,confirm:(Int)->Unit){var minutes by remember{mutableStateOf("5")};AlertDialog(close,{TextButton({confirm(minutes.toInt())},enabled=minutes.toIntOrNull() in 0..60){Text("Готово")}},dismissButton={TextButton(close){Text("Отмена")}},title={Text(title)},text={Column(verticalArrangement=Arrangement.spacedBy(10.dp)){Row(horizontalArrangement=Arrangement.spacedBy(5.dp)){listOf(2,5,10,15).forEach{value->FilterChip(minutes==value.toString(),{minutes=value.toString()},label={Text(value.toString())})}};Field(minutes,{minutes=it.filter{char->char.isDigit()}.take(2)},"Минуты · от 0 до 60",KeyboardType.Number);Text("Сосед увидит время и сможет подготовиться к встрече.",style=MaterialTheme.typography.bodySmall)}})}

/**
 * A masked, single-line, full-width field with a password keyboard. The caller holds the value and
 * receives every change through change.
 */
@Composable fun PasswordField(value:String,change:(String)->Unit,label:String){OutlinedTextField(value,change,modifier=Modifier.fillMaxWidth(),label={Text(label)},visualTransformation=PasswordVisualTransformation(),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password),singleLine=true)}

/**
 * An empty mode hides the lower form. Each action button sets a mode and clears password but
 * leaves next as it was. The submit button is enabled only when the model isn't busy and password
 * isn't blank. In "password" mode next also needs at least 12 characters, so an 11-character entry
 * keeps it disabled. The "sessions" mode falls to the else branches. On success that path resets
 * mode and password, which collapses the form. A password change passes close as its callback.
 * Deletion only sets confirmation.
 */
@Composable fun SecurityDialog(model:AppModel,close:()->Unit){var mode by remember{mutableStateOf("")};var password by remember{mutableStateOf("")};var next by remember{mutableStateOf("")};var confirmation by remember{mutableStateOf(false)};LaunchedEffect(Unit){model.loadSessions()};FormDialog("Доступ и безопасность",close){Text("Логин: ${model.settings.text("username")}",style=MaterialTheme.typography.titleMedium);Text("Активные сеансы",style=MaterialTheme.typography.titleMedium);model.sessions.forEach{item->Text((if(item.optBoolean("current"))"Этот сеанс" else "Другой сеанс")+" · до ${model.time(item.optLong("expires_at"))}",style=MaterialTheme.typography.bodySmall)};OutlinedButton({mode="sessions";password=""},content={Text("Выйти из остальных сеансов")});OutlinedButton({mode="password";password=""},content={Text("Сменить пароль")});TextButton({mode="delete";password=""},content={Text("Удалить аккаунт")});if(mode.isNotBlank()){HorizontalDivider();Text(when(mode){"delete"->"Удаление аккаунта";"password"->"Новый пароль";else->"Подтвердите завершение"},style=MaterialTheme.typography.titleMedium);PasswordField(password,{password=it},"Действующий пароль");if(mode=="password"){PasswordField(next,{next=it},"Новый пароль · от 12 символов");Text("Все прежние сеансы и коды восстановления перестанут работать. Сохраните новые коды.",style=MaterialTheme.typography.bodySmall)};if(mode=="delete")Text("Удалятся вход, автомобили, адрес, фото и устройства. Общая история встреч у соседа останется с обезличенным участником. Восстановить аккаунт нельзя.",style=MaterialTheme.typography.bodyMedium);ParkodvorButton({when(mode){"delete"->confirmation=true;"password"->model.changePassword(password,next,close);else->model.revokeOthers(password){mode="";password=""}}},enabled=!model.busy&&password.isNotBlank()&&(mode!="password"||next.length>=12)){Text(if(mode=="delete")"Продолжить удаление" else "Подтвердить")}}}
    // This alert sits outside FormDialog and shows whenever confirmation is true. Both buttons
    // clear confirmation. Only "Удалить" calls deleteAccount, with the password still held in
    // state.
    if(confirmation)AlertDialog({confirmation=false},{TextButton({confirmation=false;model.deleteAccount(password)},content={Text("Удалить")})},dismissButton={TextButton({confirmation=false},content={Text("Отмена")})},title={Text("Удалить аккаунт без восстановления?")},text={Text("Введённый пароль будет отправлен на сервер для подтверждения.")})
}
