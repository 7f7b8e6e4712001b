/*
 * Holds fixed Compose UI pieces for the yard screen: icons, labels and icon-plus-label rows. Each
 * piece is a val on one object, so each lambda is created once and reused on every recomposition
 * rather than rebuilt. Two shapes are used. Plain `@Composable () -> Unit` pieces fit icon or
 * label slots. `RowScope` pieces fit slots whose content is laid out in a row. None of them reads
 * or holds state apart from the current MaterialTheme.
 */
package ru.obledor.parkodvor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Stateless composable contents of the yard screen, shared as singletons.
object `ComposableSingletons$YardScreenKt` {
    /**
     * The tint comes from `MaterialTheme.colorScheme.primary` when this lambda composes, so it
     * follows whichever theme wraps the caller. The non-null content description lets
     * accessibility services announce the icon.
     */
    internal val `lambda$-1798880215`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Widgets,
            contentDescription = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 \u0434\u0432\u043e\u0440\u0430",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Only a label with no receiver, so it fits any plain composable slot and not only row
     * content.
     */
    internal val `lambda$-1993833521`: @Composable () -> Unit = {
        Text(text = "\u041c\u043e\u044f \u043c\u0430\u0448\u0438\u043d\u0430")
    }

    /**
     * A null content description marks the car icon as decorative, so accessibility services skip
     * it. The 18 dp size makes it smaller than the default-sized car icon in the later row.
     */
    internal val `lambda$627181586`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DirectionsCar,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * This close icon has its own description. It is a separate instance from the other close icon
     * further down, which uses a different description.
     */
    internal val `lambda$1432769990`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u0440\u0442\u043e\u0447\u043a\u0443")
    }

    /**
     * A `RowScope` receiver lets this label go straight into row-typed content slots.
     */
    internal val `lambda$531190891`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u0441\u0442\u0440\u0435\u0447\u0443")
    }

    /**
     * The children are placed left to right in the row: the search icon at its default size, an 8
     * dp gap, then bold text.
     */
    internal val `lambda$1797261676`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "\u041d\u0430\u0439\u0442\u0438 \u043c\u043e\u0439 \u0434\u043e\u043c",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Text-only row content, with the same receiver type as the other row labels.
     */
    internal val `lambda$-1231634835`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0423\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435\u043c")
    }

    /**
     * The chevron carries a description, so it can stand alone as the only content of a slot.
     */
    internal val `lambda$21018589`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "\u0421\u043e\u0431\u044b\u0442\u0438\u044f \u0434\u0432\u043e\u0440\u0430")
    }

    /**
     * The icon is fixed at 20 dp and followed by a 7 dp gap, so the bold text starts 27 dp after
     * the row's content start.
     */
    internal val `lambda$-1116190384`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = "\u0418\u0449\u0443 \u043c\u0435\u0441\u0442\u043e",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Uses the same 20 dp icon, 7 dp gap and bold text as the search row above, with a different
     * icon. A change to one of these rows likely needs the same change in the other to keep them
     * aligned.
     */
    internal val `lambda$-704637294`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.NorthEast,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = "\u0423\u0435\u0437\u0436\u0430\u044e",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The refresh icon has a description because no text sits next to it.
     */
    internal val `lambda$-1644832746`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
    }

    internal val `lambda$-2011429657`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041f\u043e\u0437\u0432\u0430\u0442\u044c \u0441\u043e\u0441\u0435\u0434\u0435\u0439")
    }

    internal val `lambda$-214638128`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435")
    }

    /**
     * The car icon keeps its default size here, and the text is not bold, unlike the search rows.
     */
    internal val `lambda$-656485653`: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.DirectionsCar, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "\u041c\u0430\u0440\u0448\u0440\u0443\u0442 \u043a \u043c\u0430\u0448\u0438\u043d\u0435")
    }

    internal val `lambda$451486893`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c \u043c\u0435\u0441\u0442\u043e \u043f\u0430\u0440\u043a\u043e\u0432\u043a\u0438")
    }

    internal val `lambda$-1246306332`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041c\u0430\u0448\u0438\u043d\u0430 \u043c\u0435\u0448\u0430\u0435\u0442 \u043f\u0440\u043e\u0435\u0437\u0434\u0443")
    }

    internal val `lambda$-1713316621`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c")
    }

    internal val `lambda$-1533244849`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442 \u00b7 \u0441\u043a\u0440\u044b\u0442\u044c")
    }

    /**
     * A second close icon with a shorter description. Changing one close icon's description does
     * not change the other.
     */
    internal val `lambda$-1827429122`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
    }

    internal val `lambda$-602745312`: @Composable RowScope.() -> Unit = {
        Text(text = "\u0423\u0431\u0440\u0430\u0442\u044c")
    }

    /**
     * This is the last row label. Like the other text-only rows, it has no styling beyond the
     * theme's defaults.
     */
    internal val `lambda$343742972`: @Composable RowScope.() -> Unit = {
        Text(text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0443")
    }
}
