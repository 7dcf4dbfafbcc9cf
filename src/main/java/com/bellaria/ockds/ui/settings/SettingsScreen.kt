/*
 * Builds the settings dialog in Compose. SettingsScreen holds the selected SettingsSection and
 * collects the view model's appearance, device name and device id as state, then hands them to
 * SettingsContent under a top bar with a close button. Each pane is a PaneScaffold of
 * SettingsCards, and they share small building blocks such as SquircleIcon, HelperText,
 * KeyValueRow and DeviceIdInline. The licence views (ActivationForm, ActivatedContent,
 * LockedContent) act only through callbacks they are given, and keep nothing but local form and
 * dialog state.
 */
package com.bellaria.ockds.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tablet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bellaria.ockds.license.LicenseInfo
import com.bellaria.ockds.license.LicenseState
import com.bellaria.ockds.ui.main.ActivatedDetails
import com.bellaria.ockds.ui.main.KdsViewModel
import com.bellaria.ockds.ui.main.LicensePaneBody
import com.bellaria.ockds.ui.main.SettingsContent
import com.bellaria.ockds.ui.main.connectionStatusRow
import com.bellaria.ockds.ui.main.licenseKeyInput
import com.bellaria.ockds.ui.main.textSetter
import com.bellaria.ockds.ui.main.trimmedTextInput
import com.bellaria.ockds.ui.theme.Appearance
import com.bellaria.ockds.ui.theme.DeviceSectionAction
import com.bellaria.ockds.update.AppUpdateCard
import com.bellaria.ockds.update.AppUpdater

// Accent colours of the settings cards and sidebar.
val AccentGeneral = Color(0xFF1A73E8)
val AccentDevice = Color(0xFF9334E6)
val AccentConnection = Color(0xFF12B5CB)
val AccentLicense = Color(0xFFE37400)
val AccentAmber = Color(0xFFF29900)
val AccentGreen = Color(0xFF34A853)

/** Characters a licence key may hold. */
const val KEY_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/** Groups a key by four with '-', e.g. "ABCDEFGH" → "ABCD-EFGH" (KeyVisualTransformation's offsets). */
fun String.formatKey(): String = chunked(4).joinToString("-")

/** The sidebar sections, in pane order. */
enum class SettingsSection(val title: String, val icon: ImageVector, val color: Color) {
    // ABOUT reuses AccentGeneral, so colour alone does not tell it from GENERAL; only the title
    // and icon do.
    GENERAL("General", Icons.Filled.Settings, AccentGeneral),
    DEVICE("Device", Icons.Filled.Tablet, AccentDevice),
    CONNECTION("Connection", Icons.Filled.Link, AccentConnection),
    LICENSE("License", Icons.Filled.Key, AccentLicense),
    ABOUT("About", Icons.Filled.Info, AccentGeneral),
}

/** The settings dialog: title bar with close button, section sidebar and the selected pane. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(model: KdsViewModel, onDismiss: () -> Unit) {
    // Starts on GENERAL each time the dialog enters composition. remember keeps the choice across
    // recompositions but not across reopenings.
    val section = remember { mutableStateOf(SettingsSection.GENERAL) }
    // The three flows are collected as State, so the panes recompose on every change, and
    // collection pauses while the lifecycle is below STARTED.
    val appearance = model.appearance.collectAsStateWithLifecycle()
    val deviceName = model.deviceName.collectAsStateWithLifecycle()
    val deviceId = model.deviceId.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs once when the screen first composes, using the name's blankness at
    // that moment. Later changes to the name do not run it again.
    LaunchedEffect(Unit) { selectDeviceSectionIfNameBlank(deviceName.value.isBlank(), section) }

    // Surface paints the background under the whole dialog, and the Scaffold uses the same colour,
    // so no seam shows between the bar area and the panes.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(
            topBar = {
                Column {
                    // The bar's container uses surface rather than background, which sets it apart
                    // from the panes below.
                    TopAppBar(
                        title = { Text("Settings", fontWeight = FontWeight.SemiBold) },
                        navigationIcon = {
                            // While the device name is blank, closing takes you to the Device section.
                            val onClick = remember(deviceName.value.isBlank(), onDismiss) {
                                // Keyed on the blankness and on onDismiss, so the action is
                                // rebuilt once a name has been entered. section is a single state
                                // holder and needs no key.
                                DeviceSectionAction(deviceName.value.isBlank(), onDismiss, section)
                            }
                            IconButton(onClick = onClick) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                    )
                    // The divider sits inside the topBar Column, so it stays fixed with the bar
                    // instead of scrolling with the pane.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            SettingsContent(innerPadding, section, model, appearance, deviceName, deviceId)
        }
    }
}

/**
 * One sidebar entry. Only the selected entry gets the primaryContainer fill, SemiBold weight and
 * onPrimaryContainer text colour.
 */
@Composable
fun SidebarRow(item: SettingsSection, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters. clip comes before background and clickable, so both the fill and the
    // ripple are rounded. padding comes last, so it lies inside the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SquircleIcon(item.icon, item.color)
        Text(
            item.title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** A pane: title, subtitle and its cards, scrolling. */
@Composable
fun PaneScaffold(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll is applied before padding, so the 24 dp padding scrolls with the content
    // instead of framing a fixed viewport. content runs in this Column's scope, so every card it
    // emits is a direct child and gets the same 16 dp gap as the header.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Title and subtitle share their own Column, so the 16 dp spacing does not pull them
        // apart.
        Column {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        content()
    }
}

/**
 * A full-width card with 16 dp rounded corners on the surface colour. subtitle may be null when a
 * card has nothing to show there, and content is laid out in a ColumnScope.
 */
@Composable
fun SettingsCard(
    title: String,
    icon: ImageVector,
    color: Color,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        SettingsCardContent(content, icon, color, title, subtitle)()
    }
}

/** An icon on a rounded square tinted with its accent colour. */
@Composable
fun SquircleIcon(icon: ImageVector, color: Color) {
    // The 20 dp icon centred in the 34 dp square leaves 7 dp on every side. Its content
    // description is null, so accessibility services treat it as decorative.
    Box(
        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
    }
}

/**
 * Small caption text. isError only switches the colour from onSurfaceVariant to error; size and
 * weight stay the same.
 */
@Composable
fun HelperText(text: String, isError: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
fun KeyValueRow(label: String, value: String) {
    // SpaceBetween pins the label to the left and the value to the right. The 16 dp Spacer keeps a
    // gap between them even when the texts fill the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(16.dp))
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun DeviceIdInline(deviceId: String) {
    // The id is set in monospace, so every character has the same width and is easier to read off
    // and compare.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Device ID: ", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(deviceId, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The General pane takes the current Appearance and a callback that receives the newly picked one.
 */
@Composable
fun GeneralPreferencesPane(appearance: Appearance, onChange: (Appearance) -> Unit) {
    PaneScaffold("General", "Preferences for this display.") {
        AppearanceSettingsContent(appearance, onChange)(this)
    }
}

/** One appearance option: a swatch of its colours and its name; the selected one is outlined and checked. */
@Composable
fun AppearanceCard(option: Appearance, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The when covers every Appearance value with no else, so a new enum value will not compile
    // until it has a swatch here.
    val swatch = when (option) {
        Appearance.SYSTEM -> Color(0xFF8E9099)
        Appearance.LIGHT -> Color(0xFFF4F4F6)
        Appearance.DARK -> Color(0xFF111318)
    }
    // The caller's modifier comes first, so sizing or weight from a surrounding row applies to the
    // whole card, clip included. The selected card gets a 2 dp primary border; the others get 1 dp
    // in outlineVariant.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(
                BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The swatch has its own thin border, so a light swatch still stands out on a light
        // surface.
        Box(
            Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(8.dp)).background(swatch)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp)),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (selected) {
                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
            }
            // The label is the enum's rawValue, so editing that string changes what is shown here.
            Text(option.rawValue, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

/**
 * The Device pane. name seeds an editable draft, and edits reach onNameChange through
 * trimmedTextInput.
 */
@Composable
fun DeviceSettingsPane(name: String, id: String, onNameChange: (String) -> Unit) {
    PaneScaffold("Device", "How this display is known.") {
        SettingsCard("Device Information", Icons.Filled.Tablet, AccentDevice) {
            // remember has no key, so the draft is taken from name only on the first composition.
            // Later changes to name do not overwrite what is being typed.
            val draft = remember { mutableStateOf(name) }
            // isBlank treats whitespace-only text as empty, so a name made only of spaces shows
            // the error and the required-field text.
            val isError = draft.value.isBlank()
            OutlinedTextField(
                value = draft.value,
                onValueChange = trimmedTextInput(onNameChange, draft),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Device Name") },
                isError = isError,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // The same slot shows either the requirement or what the name is used for, depending
            // on isError.
            HelperText(
                if (isError) "Device Name is required." else "Other devices on the network recognize this device by this name.",
                isError,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            // A blank id shows a dash rather than an empty value cell.
            KeyValueRow("Device ID", if (id.isBlank()) "\u2013" else id)
            HelperText("A unique identifier used to recognize this device across the network.")
        }
    }
}

@Composable
fun ConnectionPane(model: KdsViewModel) {
    val licenseState = model.licenseState.collectAsStateWithLifecycle()
    val storeId = model.storeId.collectAsStateWithLifecycle()
    val status = model.connectionStatus.collectAsStateWithLifecycle()
    PaneScaffold("Connection", "Where this display gets its orders.") {
        SettingsCard(
            "Store", Icons.Filled.Storefront, AccentConnection,
            "Which store's orders this KDS displays. Assigned by the license key.",
        ) {
            // Only Valid and GracePeriod carry license info; every other state leads to the activation hint.
            val info: LicenseInfo? = when (val license = licenseState.value) {
                is LicenseState.Valid -> license.info
                is LicenseState.GracePeriod -> license.info
                else -> null
            }
            // info comes from licenseState, while the id comes from the separate model.storeId
            // flow. A valid licence whose storeId is empty therefore lands in the error branch
            // below.
            if (info == null) {
                HelperText("Activate a license key to link this KDS to its store.")
            } else if (storeId.value.isNotEmpty()) {
                val storeName = info.storeName
                // When storeName is null or blank, the label falls back to the id's first eight
                // characters. For example, the id "abcd1234ef" gives "Store abcd1234".
                val label = if (!storeName.isNullOrBlank()) storeName else "Store " + storeId.value.take(8)
                KeyValueRow("Store", label)
                HelperText("Set automatically from your license key.")
            } else {
                HelperText(
                    "This license key has no store assigned. Assign a store to the key in the admin console, then reopen the app.",
                    isError = true,
                )
            }
        }
        // The Cloud card's body is the composable that connectionStatusRow returns for the
        // collected status.
        SettingsCard("Cloud", Icons.Filled.Link, AccentConnection, "Realtime order feed from the cloud.", connectionStatusRow(status))
    }
}

@Composable
fun LicensePane(model: KdsViewModel) {
    // The scope belongs to this pane's composition, so any coroutine launched with it is cancelled
    // when the pane leaves the screen.
    val scope = rememberCoroutineScope()
    val deviceId = model.deviceId.collectAsStateWithLifecycle()
    val licenseState = model.licenseState.collectAsStateWithLifecycle()
    PaneScaffold("License", "The license that admits this display.") {
        LicensePaneBody(scope, model, deviceId, licenseState)
    }
}

/** The activated licence card, with Deactivate behind a confirmation. */
@Composable
fun ActivatedContent(info: LicenseInfo, deviceId: String, notice: String?, onDeactivate: () -> Unit) {
    // The dialog flag is local to this composable, so it resets to hidden whenever the card leaves
    // composition.
    val showDeactivateDialog = remember { mutableStateOf(false) }
    SettingsCard("License", Icons.Filled.Key, AccentLicense, "This display is activated.") {
        ActivatedDetails(notice, info, showDeactivateDialog, deviceId)
    }
    // The dialog is composed beside the card, not inside it. Confirming first hides it and then
    // calls onDeactivate. A tap outside, back, or Cancel only hides it.
    if (showDeactivateDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeactivateDialog.value = false },
            title = { Text("Deactivate this license?") },
            text = { Text("This display stops showing orders until a license key is activated again.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeactivateDialog.value = false
                    onDeactivate()
                }) { Text("Deactivate") }
            },
            dismissButton = { TextButton(onClick = { showDeactivateDialog.value = false }) { Text("Cancel") } },
        )
    }
}

@Composable
fun LockedContent(reason: String, deviceId: String, onRecheck: () -> Unit, onDeactivate: () -> Unit) {
    // The card takes the theme's error colour as its accent. Retry is the filled button and calls
    // onRecheck; Deactivate is outlined.
    SettingsCard("License Locked", Icons.Filled.Lock, MaterialTheme.colorScheme.error) {
        Text(reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onDeactivate, shape = RoundedCornerShape(12.dp)) { Text("Deactivate") }
            Button(onClick = onRecheck, shape = RoundedCornerShape(12.dp)) { Text("Retry") }
        }
        // The device id is shown here as well, so it can be read off while the licence is locked.
        DeviceIdInline(deviceId)
    }
}

/** The activation card: key and device-name fields, the device id, an error and the busy Activate button. */
@Composable
fun ActivationForm(
    deviceId: String,
    deviceName: String,
    onActivate: (key: String, name: String, onResult: (String?) -> Unit) -> Unit,
) {
    // All four states are remembered without keys, so deviceName seeds the name field only on the
    // first composition, and typed text survives recomposition.
    val licenseKey = remember { mutableStateOf("") }
    val activationError = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf(deviceName) }
    val isActivating = remember { mutableStateOf(false) }
    // Both conditions must hold. For example, a 15-character key or a blank name keeps Activate
    // disabled. The length is counted on the stored text, not on the transformed display.
    val canActivate = licenseKey.value.length == 16 && name.value.isNotBlank()
    SettingsCard("Activate License", Icons.Filled.Key, AccentLicense, "Enter the 16-character license key for this display.") {
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = licenseKey.value,
            onValueChange = remember { licenseKeyInput(licenseKey, activationError) },
            label = { Text("License Key") },
            isError = activationError.value != null,
            visualTransformation = KeyVisualTransformation.INSTANCE,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrect = false,
                keyboardType = KeyboardType.Ascii,
            ),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // This name field has no blank check of its own. A blank name is caught only by
        // canActivate, which disables the button.
        OutlinedTextField(
            modifier = Modifier.fillMaxWidth(),
            value = name.value,
            onValueChange = remember { textSetter(name) },
            label = { Text("Device Name") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        HelperText("Names this device in the admin console and to other devices in the store")
        DeviceIdInline(deviceId)
        // The error line appears only while activationError is non-null, and the key field's
        // isError follows the same value.
        activationError.value?.let { HelperText(it, isError = true) }
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onActivate) { AddKeyConfirmAction(onActivate, isActivating, activationError, licenseKey, name) },
            enabled = canActivate && !isActivating.value,
            shape = RoundedCornerShape(12.dp),
        ) {
            if (isActivating.value) {
                // The 18 dp spinner replaces the label while activation is in progress.
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Activate")
            }
        }
    }
}

@Composable
fun AboutPane() {
    PaneScaffold("About", "Version and software updates.") {
        SettingsCard("OCPOS KDS", Icons.Filled.Info, AccentGeneral, "Kitchen Display System") {
            // The version is read from AppUpdater.installedVersionName each time this composes.
            KeyValueRow("Version", AppUpdater.installedVersionName)
        }
        AppUpdateCard()
    }
}
