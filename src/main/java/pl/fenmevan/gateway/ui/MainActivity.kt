/*
 * Lets an operator enter a backend URL, device token and admin PIN, saves them through
 * GatewayRepository, and then locks the form until the unlock check passes. On creation it reads
 * the stored config once to pick locked or edit mode; when the device is configured with a PIN, it
 * also schedules background work and starts the foreground service. A second coroutine keeps the
 * connection label in step with the stored sync status while the screen is started. The loaded*
 * fields and configUnlocked are shared by the click handlers and the two mode helpers, so
 * unlocking can refill the form from memory.
 */
package pl.fenmevan.gateway.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import pl.fenmevan.gateway.R
import pl.fenmevan.gateway.repository.GatewayRepository
import pl.fenmevan.gateway.sync.DeviceSyncRunner
import pl.fenmevan.gateway.sync.GatewayForegroundService
import pl.fenmevan.gateway.sync.WorkScheduler

class MainActivity : AppCompatActivity() {
    /**
     * These three SMS permissions are checked both before a request and when the status line is
     * refreshed, so a change here affects both places.
     */
    private val requiredPermissions = arrayOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS,
    )

    /**
     * Registration happens while the field is initialized, before the activity reaches STARTED;
     * the Activity Result API throws if registration comes later. The callback gets a map from
     * each requested permission name to its granted flag.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val denied = result.filterValues { granted -> !granted }.keys
        if (denied.isEmpty()) {
            Toast.makeText(this, "SMS permissions granted", Toast.LENGTH_SHORT).show()
            // Both branches refresh the status line, because whether the granted message shows
            // depends on the new permission state.
            updatePermissionStatus(findViewById(R.id.statusText))
        } else {
            val message = "Missing permissions: ${denied.joinToString()}"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            updatePermissionStatus(findViewById(R.id.statusText))
        }
    }

    /**
     * The loaded* values come from storage at creation or from the last save. They stay in memory
     * so the unlock handler can put the real values back, since the token field shows a masked
     * form while locked.
     */
    private var loadedBaseUrl: String = ""
    private var loadedDeviceToken: String = ""
    private var loadedAdminPin: String = ""
    /**
     * This is true only after a successful unlock in this activity instance; reset and save set it
     * back to false. applyEditMode reads it to turn off the unlock controls once the form is
     * already unlocked.
     */
    private var configUnlocked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each view is looked up once here and captured by the handlers and coroutines below.
        val baseUrlInput = findViewById<EditText>(R.id.baseUrlInput)
        val deviceTokenInput = findViewById<EditText>(R.id.deviceTokenInput)
        val adminPinInput = findViewById<EditText>(R.id.adminPinInput)
        val unlockPinInput = findViewById<EditText>(R.id.unlockPinInput)
        val saveButton = findViewById<Button>(R.id.saveButton)
        val permissionButton = findViewById<Button>(R.id.permissionButton)
        val appSettingsButton = findViewById<Button>(R.id.appSettingsButton)
        val resetButton = findViewById<Button>(R.id.resetButton)
        val sendHeartbeatButton = findViewById<Button>(R.id.sendHeartbeatButton)
        val historyDaysInput = findViewById<EditText>(R.id.historyDaysInput)
        val syncHistoryButton = findViewById<Button>(R.id.syncHistoryButton)
        val unlockButton = findViewById<Button>(R.id.unlockButton)
        val statusText = findViewById<TextView>(R.id.statusText)
        val connectionStatusText = findViewById<TextView>(R.id.connectionStatusText)

        permissionButton.setOnClickListener {
            requestSmsPermissionsIfNeeded()
        }

        appSettingsButton.setOnClickListener {
            openAppSettings()
        }

        resetButton.setOnClickListener {
            // clearConfig suspends, so the in-memory copies and fields are emptied only after
            // storage has been cleared.
            lifecycleScope.launch {
                GatewayRepository(this@MainActivity).clearConfig()
                loadedBaseUrl = ""
                loadedDeviceToken = ""
                loadedAdminPin = ""
                configUnlocked = false
                baseUrlInput.setText("")
                deviceTokenInput.setText("")
                adminPinInput.setText("")
                unlockPinInput.setText("")
                // configUnlocked is false at this point, so edit mode leaves the unlock input and
                // button enabled.
                applyEditMode(
                    baseUrlInput = baseUrlInput,
                    deviceTokenInput = deviceTokenInput,
                    adminPinInput = adminPinInput,
                    saveButton = saveButton,
                    unlockPinInput = unlockPinInput,
                    unlockButton = unlockButton,
                    statusText = statusText,
                )
                Toast.makeText(this@MainActivity, "Local configuration cleared", Toast.LENGTH_SHORT).show()
                // This runs after applyEditMode and replaces its status text whenever every
                // permission is already granted.
                updatePermissionStatus(statusText)
                connectionStatusText.text = getString(R.string.connection_status_unknown)
            }
        }

        sendHeartbeatButton.setOnClickListener {
            lifecycleScope.launch {
                // The label shows the checking text while DeviceSyncRunner.run suspends. Its
                // Result is then folded into the OK text or the error text with its message.
                connectionStatusText.text = getString(R.string.connection_status_checking)
                val result = DeviceSyncRunner.run(this@MainActivity)
                // The stored-config collector below may overwrite this label later, when the saved
                // sync status changes.
                result.fold(
                    onSuccess = { syncResult ->
                        connectionStatusText.text = getString(R.string.connection_status_ok)
                        Toast.makeText(
                            this@MainActivity,
                            "Sync OK, commands: ${syncResult.commandsProcessed}",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    onFailure = { error ->
                        connectionStatusText.text =
                            "${getString(R.string.connection_status_error)}: ${error.message ?: "unknown"}"
                        Toast.makeText(
                            this@MainActivity,
                            "Heartbeat failed",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                )
            }
        }

        syncHistoryButton.setOnClickListener {
            lifecycleScope.launch {
                // Parsing examples: "7" gives 7, "0" or "-2" gives 1, and "" or "abc" falls back
                // to 3.
                val days = historyDaysInput.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 3
                val result = GatewayRepository(this@MainActivity).importHistory(days = days)

                result.fold(
                    onSuccess = { response ->
                        Toast.makeText(
                            this@MainActivity,
                            "History synced: ${response.imported_count}",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    onFailure = { error ->
                        Toast.makeText(
                            this@MainActivity,
                            "History sync failed: ${error.message ?: "unknown"}",
                            Toast.LENGTH_LONG,
                        ).show()
                    },
                )
            }
        }

        unlockButton.setOnClickListener {
            lifecycleScope.launch {
                val enteredPin = unlockPinInput.text.toString()
                // The repository decides whether the entered text unlocks. On success the real
                // stored values go back into the fields, including the unmasked token and the
                // admin PIN.
                val unlocked = GatewayRepository(this@MainActivity).verifyUnlockSecret(enteredPin)
                if (unlocked) {
                    configUnlocked = true
                    baseUrlInput.setText(loadedBaseUrl)
                    deviceTokenInput.setText(loadedDeviceToken)
                    adminPinInput.setText(loadedAdminPin)
                    unlockPinInput.setText("")
                    // configUnlocked is set before this call, so edit mode disables the unlock
                    // input and button.
                    applyEditMode(
                        baseUrlInput = baseUrlInput,
                        deviceTokenInput = deviceTokenInput,
                        adminPinInput = adminPinInput,
                        saveButton = saveButton,
                        unlockPinInput = unlockPinInput,
                        unlockButton = unlockButton,
                        statusText = statusText,
                    )
                    Toast.makeText(this@MainActivity, "Configuration unlocked", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@MainActivity, "Invalid PIN or device token", Toast.LENGTH_SHORT).show()
                }
            }
        }

        saveButton.setOnClickListener {
            lifecycleScope.launch {
                // The required-field check uses the trimmed text, so inputs made only of spaces
                // are rejected.
                val baseUrl = baseUrlInput.text.toString().trim()
                val deviceToken = deviceTokenInput.text.toString().trim()

                if (baseUrl.isBlank() || deviceToken.isBlank()) {
                    Toast.makeText(
                        this@MainActivity,
                        "Backend URL and device token are required",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@launch
                }

                // Only the length of the untrimmed text is checked. Example: "12" is rejected and
                // "1234" passes.
                if (adminPinInput.text.toString().length < 4) {
                    Toast.makeText(
                        this@MainActivity,
                        "Admin PIN must have at least 4 digits",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@launch
                }

                GatewayRepository(this@MainActivity).saveConfig(
                    baseUrl = baseUrlInput.text.toString(),
                    deviceToken = deviceTokenInput.text.toString(),
                    adminPin = adminPinInput.text.toString(),
                )

                // The in-memory copies keep the trimmed text, and a later unlock writes these back
                // into the fields.
                loadedBaseUrl = baseUrlInput.text.toString().trim()
                loadedDeviceToken = deviceTokenInput.text.toString().trim()
                loadedAdminPin = adminPinInput.text.toString().trim()

                // As at launch for a configured device, saving schedules the background work and
                // starts the foreground service.
                WorkScheduler.schedule(this@MainActivity)
                GatewayForegroundService.start(this@MainActivity)
                configUnlocked = false
                // While locked, the token field shows only its masked form and the PIN field is
                // empty; the real values stay in the loaded* fields.
                deviceTokenInput.setText(maskToken(loadedDeviceToken))
                adminPinInput.setText("")
                applyLockedMode(
                    baseUrlInput = baseUrlInput,
                    deviceTokenInput = deviceTokenInput,
                    adminPinInput = adminPinInput,
                    saveButton = saveButton,
                    unlockPinInput = unlockPinInput,
                    unlockButton = unlockButton,
                    statusText = statusText,
                )
                connectionStatusText.text = getString(R.string.connection_status_unknown)
                Toast.makeText(this@MainActivity, "Configuration saved", Toast.LENGTH_SHORT).show()
            }
        }

        // The stored config is read once per creation. Only a configured device that also has a
        // non-blank admin PIN starts locked; otherwise the raw stored values, token and PIN
        // included, are shown for editing.
        lifecycleScope.launch {
            val config = GatewayRepository(this@MainActivity).readConfig()
            loadedBaseUrl = config.baseUrl
            loadedDeviceToken = config.deviceToken
            loadedAdminPin = config.adminPin

            // Example: a stored URL and token with an empty PIN takes the else branch. Nothing is
            // scheduled or started, and the form stays editable.
            if (config.isConfigured && config.adminPin.isNotBlank()) {
                WorkScheduler.schedule(this@MainActivity)
                GatewayForegroundService.start(this@MainActivity)
                baseUrlInput.setText(loadedBaseUrl)
                deviceTokenInput.setText(maskToken(loadedDeviceToken))
                adminPinInput.setText("")
                applyLockedMode(
                    baseUrlInput = baseUrlInput,
                    deviceTokenInput = deviceTokenInput,
                    adminPinInput = adminPinInput,
                    saveButton = saveButton,
                    unlockPinInput = unlockPinInput,
                    unlockButton = unlockButton,
                    statusText = statusText,
                )
            } else {
                baseUrlInput.setText(loadedBaseUrl)
                deviceTokenInput.setText(loadedDeviceToken)
                adminPinInput.setText(loadedAdminPin)
                applyEditMode(
                    baseUrlInput = baseUrlInput,
                    deviceTokenInput = deviceTokenInput,
                    adminPinInput = adminPinInput,
                    saveButton = saveButton,
                    unlockPinInput = unlockPinInput,
                    unlockButton = unlockButton,
                    statusText = statusText,
                )
            }
        }

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It is cancelled on stop
            // and started again on the next start, so the label is updated only while the screen
            // is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A lastSyncStatus of "connected" shows the OK text with its time, and "error"
                // adds the message as well. Any other value shows the unknown text. A blank time
                // shows as "-", and a blank error message shows as "unknown".
                GatewayRepository(this@MainActivity).observeConfig().collect { config ->
                    val status = when (config.lastSyncStatus) {
                        "connected" -> getString(
                            R.string.connection_status_ok_with_time,
                            config.lastSyncAt.ifBlank { "-" },
                        )

                        "error" -> getString(
                            R.string.connection_status_error_with_time,
                            config.lastSyncAt.ifBlank { "-" },
                            config.lastSyncMessage.ifBlank { "unknown" },
                        )

                        else -> getString(R.string.connection_status_unknown)
                    }
                    connectionStatusText.text = status
                }
            }
        }

        // This sets the first status text. The config coroutine above can overwrite it with the
        // locked or editing text once readConfig returns.
        updatePermissionStatus(statusText)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on resume picks up permissions changed on the system settings page opened by
        // openAppSettings.
        updatePermissionStatus(findViewById(R.id.statusText))
    }

    /**
     * Locked mode turns off every config input and the save and reset buttons, leaving only the
     * unlock controls enabled. The reset button is looked up by id because it is not passed in.
     */
    private fun applyLockedMode(
        baseUrlInput: EditText,
        deviceTokenInput: EditText,
        adminPinInput: EditText,
        saveButton: Button,
        unlockPinInput: EditText,
        unlockButton: Button,
        statusText: TextView,
    ) {
        baseUrlInput.isEnabled = false
        deviceTokenInput.isEnabled = false
        adminPinInput.isEnabled = false
        saveButton.isEnabled = false
        findViewById<Button>(R.id.resetButton).isEnabled = false
        unlockPinInput.isEnabled = true
        unlockButton.isEnabled = true
        statusText.text = getString(R.string.status_config_locked)
    }

    /**
     * Edit mode turns on the config inputs, save and reset. The unlock controls stay usable only
     * while configUnlocked is false.
     */
    private fun applyEditMode(
        baseUrlInput: EditText,
        deviceTokenInput: EditText,
        adminPinInput: EditText,
        saveButton: Button,
        unlockPinInput: EditText,
        unlockButton: Button,
        statusText: TextView,
    ) {
        baseUrlInput.isEnabled = true
        deviceTokenInput.isEnabled = true
        adminPinInput.isEnabled = true
        saveButton.isEnabled = true
        findViewById<Button>(R.id.resetButton).isEnabled = true
        unlockPinInput.isEnabled = !configUnlocked
        unlockButton.isEnabled = !configUnlocked
        statusText.text = getString(R.string.status_editing_enabled)
    }

    // Shows only the first and last four characters of the token.
    private fun maskToken(token: String): String {
        // Example: "abcdefghij" becomes "abcd********ghij", while any token under eight characters
        // becomes eight stars with none of its own characters.
        if (token.length < 8) {
            return "********"
        }
        return "${token.take(4)}********${token.takeLast(4)}"
    }

    private fun requestSmsPermissionsIfNeeded() {
        // Only the permissions not yet granted are requested, so the result callback's map holds
        // just those names.
        val missing = requiredPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }

        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        } else {
            Toast.makeText(this, "SMS permissions already granted", Toast.LENGTH_SHORT).show()
            updatePermissionStatus(findViewById(R.id.statusText))
        }
    }

    private fun openAppSettings() {
        // The intent opens this app's details page in system settings, where a permission can
        // still be granted after it was denied in the dialog.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null),
        )
        startActivity(intent)
    }

    private fun updatePermissionStatus(statusText: TextView) {
        val missing = requiredPermissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        // When every permission is granted, this message replaces the lock or edit status.
        // Otherwise it tells whether the fields are editable (edit mode) or locked.
        if (missing.isEmpty()) {
            statusText.text = getString(R.string.status_permissions_granted)
        } else if (findViewById<Button>(R.id.saveButton).isEnabled) {
            statusText.text = getString(R.string.status_editing_enabled)
        } else {
            statusText.text = getString(R.string.status_config_locked)
        }
    }
}
