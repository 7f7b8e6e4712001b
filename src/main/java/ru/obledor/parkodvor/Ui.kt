package ru.obledor.parkodvor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** The same blue and violet as YardMap's pins. */
object ParkodvorColors { val blue = Color(0xFF2879ED); val violet = Color(0xFF6940D5) }

/** One page of WelcomeTour. */
data class WelcomeStep(val icon: ImageVector, val title: String, val body: String, val detail: String)

/** Full-width primary button. */
@Composable fun ParkodvorButton(onClick:()->Unit,modifier:Modifier=Modifier,enabled:Boolean=true,content:@Composable RowScope.()->Unit){Button(onClick,modifier.fillMaxWidth(),enabled,content=content)}

/** Single-line outlined field filling the width. */
@Composable fun Field(value:String,onChange:(String)->Unit,label:String,keyboardType:KeyboardType=KeyboardType.Text){OutlinedTextField(value,onChange,Modifier.fillMaxWidth(),label={Text(label)},keyboardOptions=KeyboardOptions(keyboardType=keyboardType),singleLine=true)}

/** Dialog with a title, a scrolling column of content and a "Закрыть" button; back or an outside tap also calls close. */
@Composable fun FormDialog(title:String,close:()->Unit,content:@Composable ColumnScope.()->Unit){AlertDialog(close,{TextButton(close){Text("Закрыть")}},title={Text(title)},text={Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(10.dp),content=content)})}
