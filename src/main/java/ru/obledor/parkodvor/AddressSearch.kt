/*
 * A Compose address picker: typing in the field starts a delayed suspend lookup, the results show
 * as cards, and clicking a card hands that JSON object to onPick. The text field writes query, and
 * the LaunchedEffect keyed on query clears and refills items, loading and noResults. Those three
 * drive the spinner, the card list and the message line. The picked string lets a card click put
 * its label into query without starting another search.
 */
package ru.obledor.parkodvor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

@Composable
fun AddressSearch(search: suspend (String) -> List<JSONObject> , onPick: (JSONObject) -> Unit) {
    // Only query uses rememberSaveable, so it survives recreation while results, loading state and
    // picked start empty again.
    var query by rememberSaveable { mutableStateOf("") }
    var picked by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var noResults by remember { mutableStateOf<String?>(null) }
    // The running effect reads the latest search lambda through this, so a new lambda from the
    // caller does not restart a search in progress.
    val currentSearch by rememberUpdatedState(search)

    // Debounced lookup; skipped for short queries and for the address that was just picked
    LaunchedEffect(query) {
        // Each change of query cancels the previous effect and starts this one, so stale results
        // and messages are cleared first.
        items = emptyList()
        noResults = null
        loading = false
        // For example, "ул" trims to 2 characters and is not searched, and a query equal to picked
        // came from a card click.
        if (query.trim().length < 3 || query == picked) return@LaunchedEffect
        // If query changes within 400 ms, this effect is cancelled here, so only a pause in typing
        // reaches the search.
        delay(400)
        loading = true
        // CancellationException is rethrown so a search cancelled by newer input is not shown as
        // an error; ApiError shows its own message, and other failures show a generic one.
        try { items = currentSearch(query.trim()); if (items.isEmpty()) noResults = "Адрес не найден. Уточните город, улицу и номер дома." }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { noResults = if (e is ApiError) e.message else "Поиск адреса недоступен. Повторите или укажите дом вручную." }
        finally { loading = false }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            query,
            {
                // Any edit clears picked, so retyping the picked address exactly searches it
                // again.
                picked = ""
                // Input is cut to 250 characters.
                query = it.take(250)
            },
            Modifier.fillMaxWidth(),
            label = { Text("Адрес") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = {
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else if (query.isNotBlank()) IconButton({ query = ""; picked = "" }) { Icon(Icons.Default.Close, null) }
            },
            singleLine = true
        )
        items.forEach { item ->
            val hasCoordinates = !item.isNull("lat") && !item.isNull("lng")
            // A card is disabled unless the item has both lat and lng.
            OutlinedCard(
                {
                    // picked is set before query, so the effect that query starts sees query ==
                    // picked and skips the search.
                    picked = item.text("label")
                    query = picked
                    items = emptyList()
                    onPick(item)
                },
                Modifier.fillMaxWidth(),
                enabled = hasCoordinates
            ) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Default.LocationOn,
                        null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            item.text("label"),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Only a null lat triggers the hint to add a house number.
                        if (item.isNull("lat")) {
                            Text(
                                "Уточните номер дома",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
        // Holds either the not-found text or an error message, both shown in the error color.
        noResults?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
