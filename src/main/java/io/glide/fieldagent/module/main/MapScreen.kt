/*
 * Builds the main map screen: a modal navigation drawer wrapping a bottom sheet scaffold, with the
 * task list in the sheet and the map content as the body. MapScreen holds the shared Compose state
 * (selected task, loading flag, list refresh flag, error slot, alert visibility) and hands the
 * same MutableState objects to child composables and suspend helpers, which write back into them.
 * Starting or finishing a task goes through a confirmation dialog, then a coroutine that calls the
 * start or end helper and then clears the loading flag. Lock and unlock check the task's stored
 * Bluetooth token: they either launch a Bluetooth activity chosen by the token's system type or
 * call the API helper. Errors from any of these paths land in one error slot, which is shown once
 * as a snackbar and then cleared.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.Divider
import androidx.compose.material.DrawerValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalDrawer
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.rememberBottomSheetScaffoldState
import androidx.compose.material.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import io.glide.fieldagent.R
import io.glide.fieldagent.models.BackUser
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.LocalBluetoothToken
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.SystemType
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.Vehicle
import io.glide.fieldagent.module.ble.invers.BleLockActivity
import io.glide.fieldagent.module.ble.invers.BleUnlockActivity
import io.glide.fieldagent.module.ble.mib.MIBActivity
import io.glide.fieldagent.module.ble.mib.MIBInitActivity
import io.glide.fieldagent.module.ble.vk.VKActivity
import io.glide.fieldagent.module.ble.vk.VKInitActivity
import io.glide.fieldagent.theme.blue
import io.glide.fieldagent.theme.gray40
import io.glide.fieldagent.theme.green
import io.glide.fieldagent.util.ui.noRippleClickable
import kotlinx.coroutines.launch

/**
 * Screen entry point. The caller supplies the session, which is used for the task list view model
 * and every API helper. The caller also supplies the user shown in the drawer and the callbacks
 * for history and log out.
 */
@ExperimentalAnimationApi
@ExperimentalFoundationApi
@ExperimentalMaterialApi
@ExperimentalComposeUiApi
@Composable
fun MapScreen(
    modifier: Modifier = Modifier,
    session: Session,
    user: BackUser?,
    onViewHistory: () -> Unit,
    onLogOut: () -> Unit
) {
    // Jobs launched from this scope are cancelled when MapScreen leaves the composition, so
    // pending sheet, drawer or API coroutines do not outlive the screen.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Bottom sheet
    val bottomSheetState = rememberBottomSheetScaffoldState()

    // collapse() and expand() are suspend functions, so each call needs a coroutine. The lambdas
    // return the launched Job, which callers ignore.
    val collapseBottomSheet = {
        coroutineScope.launch { bottomSheetState.bottomSheetState.collapse() }
    }
    val expandBottomSheet = {
        coroutineScope.launch { bottomSheetState.bottomSheetState.expand() }
    }

    // Visibility states
    val shouldZoomToCurrentPosition = remember { mutableStateOf(false) }
    // Null means no task is selected. The sheet peek height and both task alerts depend on this
    // value.
    val selectedTask = remember { mutableStateOf<Task?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val shouldRefreshTaskList = remember { mutableStateOf(false) }
    // Single error slot. Assigning a new error replaces any error that has not been shown yet.
    val error = remember { mutableStateOf<FAError?>(null) }

    // Drawer
    val drawerGesturesEnabled = remember { mutableStateOf(true) } // navigation drawer
    // This callback runs on every drawer state change and returns true, so every change is
    // accepted. Gestures stay enabled only while the drawer is open, so a closed drawer cannot be
    // swiped open and only openDrawer can open it.
    val drawerState = rememberDrawerState(DrawerValue.Closed) {
        drawerGesturesEnabled.value = it == DrawerValue.Open
        true
    }

    // Alert dialogs
    val isStartTaskAlertVisible = remember { mutableStateOf(false) }
    // The flag alone is not enough: each alert is shown only while selectedTask is also non-null.
    val isFinishTaskAlertVisible = remember { mutableStateOf(false) }

    // Errors
    error.value?.message?.let {
        // The effect is keyed on the error value, so it restarts for each new error. showSnackbar
        // suspends until the snackbar is dismissed or times out, and only then is the slot
        // cleared, so errors queue one at a time.
        LaunchedEffect(error.value) {
            bottomSheetState.snackbarHostState.showSnackbar(it)
            error.value = null
        }
    }

    // Content views
    val taskListViewModel: TaskListViewModel = viewModel(factory = TaskListViewModelFactory(session))
    // A failed list load shows in the same snackbar.
    taskListViewModel.error.value?.let { error.value = it; taskListViewModel.error.value = null }

    // Read during composition so that the block below can use them on every recomposition.
    val manager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // This runs on every recomposition while the sheet is collapsed, not only on the transition.
    // Any text input loses focus and the keyboard is hidden whenever the sheet is down.
    if (bottomSheetState.bottomSheetState.isCollapsed) {
        keyboard?.hide()
        manager.clearFocus()
    }

    // ------------
    // --- Task ---
    // ------------

    // Start task
    selectedTask.value?.let { task ->
        if (isStartTaskAlertVisible.value) {
            // Clearing the flag first dismisses the dialog at once. isLoading stays true for the
            // whole time the suspend call runs.
            StartTaskAlert(
                selectedTask = task,
                onStart = {
                    isStartTaskAlertVisible.value = false
                    isLoading.value = true
                    coroutineScope.launch {
                        // The helper receives the state holders themselves rather than their
                        // values, so it can change the selection, request a list refresh or report
                        // an error. task is the selection captured when the dialog was composed.
                        startTaskAndRefresh(
                            session = session,
                            selectedTask = selectedTask,
                            context = context,
                            shouldRefreshTaskList = shouldRefreshTaskList,
                            task = task,
                            error = error
                        )
                        // This runs after startTaskAndRefresh returns, inside the same coroutine.
                        isLoading.value = false
                    }
                },
                onDismiss = { isStartTaskAlertVisible.value = false }
            )
        }
    }

    // Finish task
    if (isFinishTaskAlertVisible.value) {
        // The conditions are checked in the reverse order from the start alert, but the effect is
        // the same: both the flag and a selected task are required.
        selectedTask.value?.let { task ->
            FinishTaskAlert(
                onFinish = {
                    isFinishTaskAlertVisible.value = false
                    isLoading.value = true
                    coroutineScope.launch {
                        // This mirrors the start flow and hands the same state holders to the end
                        // helper.
                        endTaskAndRefresh(
                            session = session,
                            selectedTask = selectedTask,
                            context = context,
                            shouldRefreshTaskList = shouldRefreshTaskList,
                            task = task,
                            error = error
                        )
                        // The loading flag is cleared once endTaskAndRefresh has returned.
                        isLoading.value = false
                    }
                },
                onDismiss = { isFinishTaskAlertVisible.value = false }
            )
        }
    }

    // ----------
    // --- Vehicle ---
    // ----------

    // Lock
    val apiLock: (Vehicle) -> Unit = { vehicle ->
        coroutineScope.launch {
            // This calls the top-level suspend lockVehicle with named arguments. The local val
            // lockVehicle is declared below and is not yet in scope here, so it is not called
            // recursively.
            lockVehicle(
                session = session,
                vehicle = vehicle,
                isLoading = isLoading,
                error = error
            )
        }
    }
    // The Bluetooth path is taken only when a token is stored for the task id and its isBLE is
    // true. A missing token (null) or isBLE false both fall back to the API lock of task.vehicle.
    val lockVehicle: (Task) -> Unit = { task ->
        val bluetoothToken = LocalDatabase.getBluetoothTokenForTask(context, task.id)
        if(bluetoothToken?.isBLE == true) { // Bluetooth...?
            // This only starts an activity. The lock itself, and any loading or error state for
            // it, is handled outside this screen's state.
            bleLock(context, bluetoothToken, task)
        } else { // ...or not!
            // The API path sets isLoading and error through the top-level helper.
            apiLock(task.vehicle)
        }
    }

    // Unlock
    val apiUnlock: (Vehicle) -> Unit = { vehicle ->
        coroutineScope.launch { unlockVehicle(session, vehicle, isLoading, error) }
    }

    // This uses the same token rule as lockVehicle, applied to unlocking.
    val unlockVehicle: (Task) -> Unit = { task ->
        val bluetoothToken = LocalDatabase.getBluetoothTokenForTask(context, task.id)
        if(bluetoothToken?.isBLE == true) { // Bluetooth...?
            // This opens the matching Bluetooth unlock activity for the token's system type.
            bleUnlock(context, bluetoothToken, task)
        } else { // ...or not!
            apiUnlock(task.vehicle)
        }
    }

    // Drawer
    val openDrawer = {
        drawerGesturesEnabled.value = true // Allow swipe to open
        coroutineScope.launch { drawerState.open() }
    }
    // Turning gestures off before closing keeps them off once the drawer is closed, matching the
    // drawer state callback.
    val closeDrawer = {
        drawerGesturesEnabled.value = false
        coroutineScope.launch { drawerState.close() }
    }


    // ---------
    // --- UI ---
    // ---------

    ModalDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerGesturesEnabled.value,
        drawerContent = {
            DrawerView(
                user = user,
                onViewHistory = {
                    closeDrawer()
                    onViewHistory()
                },
                onLogOut = onLogOut
            )
        },
    ) {

        // The peek height depends on the selection. With no task selected the sheet shows 240dp
        // while collapsed. With a task selected it is 0dp, so the collapsed sheet is hidden
        // completely. The content argument is the value returned by MapScreenContent, not a lambda
        // written here.
        BottomSheetScaffold(
            modifier = modifier,
            scaffoldState = bottomSheetState,
            sheetContent = {
                MapScreenBottomSheetContent(
                    expandBottomSheet = expandBottomSheet,
                    taskListViewModel = taskListViewModel,
                    shouldRefreshTaskList = shouldRefreshTaskList,
                    bottomSheetScaffoldState = bottomSheetState,
                    collapseBottomSheet = collapseBottomSheet,
                    selectedTask = selectedTask
                )
            },
            sheetPeekHeight = if (selectedTask.value == null) 240.dp else 0.dp,
            sheetShape = RoundedCornerShape(16.0.dp, 16.0.dp, 0.0.dp, 0.0.dp),
            content = MapScreenContent(
                    shouldZoomToCurrentPosition = shouldZoomToCurrentPosition,
                    taskListViewModel = taskListViewModel,
                    selectedTask = selectedTask,
                    collapseBottomSheet = collapseBottomSheet,
                    openDrawer = openDrawer,
                    showStartTaskAlert = isStartTaskAlertVisible,
                    showFinishTaskAlert = isFinishTaskAlertVisible,
                    context = context,
                    generalLock = lockVehicle,
                    generalUnlock = unlockVehicle,
                    isLoading = isLoading
                )
        )
    }
}

// ------------
// --- Maps ---
// ------------

fun openGoogleMaps(context: Context, selectedTask: Task) {
    // Tasks without coordinates return silently, so nothing is launched and no error is reported.
    val coordinates = selectedTask.coordinates ?: return
    // This uses Google Maps' navigation URI scheme. For example, latitude 48.1 and longitude 11.5
    // give "google.navigation:q=48.1,11.5", which starts turn-by-turn navigation to that point.
    val uri = Uri.parse("google.navigation:q=${coordinates.latitude},${coordinates.longitude}")
    val googleMapIntent = Intent(Intent.ACTION_VIEW, uri)
    // Limiting the intent to the Google Maps package stops other apps from handling it.
    googleMapIntent.setPackage("com.google.android.apps.maps")
    // resolveActivity returns null when no installed activity can handle the intent. In that case
    // the call does nothing instead of throwing ActivityNotFoundException from startActivity.
    if (googleMapIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(googleMapIntent)
    }
}

// -------------
// --- Alert ---
// -------------

@Composable
private fun StartTaskAlert(
    modifier: Modifier = Modifier,
    selectedTask: Task,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is needed because Task.description takes one to build its text.
    val context = LocalContext.current
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onStart) { Text("Ja, Task starten") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Abbrechen") }
        },
        title = { Text(text = "Task beginnen?") },
        text = { Text(text = selectedTask.description(context)) },
    )
}

/**
 * Finish confirmation dialog. The finish action is accepted only after the user has ticked the
 * lock checkbox.
 */
@Composable
private fun FinishTaskAlert(
    modifier: Modifier = Modifier,
    onFinish: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This is remembered inside the dialog, so it starts as false each time the dialog enters the
    // composition. Tapping anywhere in the text column toggles it, not just the icon.
    var didLockTheVehicle by remember { mutableStateOf(false) }

    // The dialog uses custom buttons instead of confirm and dismiss slots, so the confirm text can
    // appear disabled.
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        buttons = {
            Column (
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Divider(
                    thickness = 0.75.dp,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                Text(
                    text = stringResource(R.string.finish_task_confirm),
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .noRippleClickable {
                            // A tap on the confirm text is ignored while the box is unticked. The
                            // text is drawn at alpha 0.2 to show that, and at alpha 1 once the box
                            // is ticked.
                            didLockTheVehicle.let {
                                if (it) {
                                    onFinish()
                                }
                            }
                        },
                    color = blue.copy(alpha = if (didLockTheVehicle) 1f else 0.2f)
                )

                Divider(
                    thickness = 0.75.dp,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                // Cancel is always active and calls the same dismiss callback as tapping outside
                // the dialog.
                Text(
                    text = stringResource(R.string.cancel),
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .noRippleClickable { onDismiss() },
                    color = Color.Red
                )
            }
        },
        title = { Text(text = "Task abschließen?") },
        text = {
            Column (
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .noRippleClickable { didLockTheVehicle = !didLockTheVehicle }
                    .fillMaxWidth()
            ) {
                Text(
                    text = stringResource(R.string.lock_question),
                    style = MaterialTheme.typography.h6
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The label and the icon share this colour: green when ticked, gray40 when not.
                val checkBoxColor = if (didLockTheVehicle) green else gray40
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Text(
                        text = stringResource(R.string.lock_confirm),
                        color = checkBoxColor,
                        style = MaterialTheme.typography.button
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The image has no content description, so the label text above carries the
                    // meaning.
                    Image(
                        imageVector =
                            if (didLockTheVehicle) Icons.Default.CheckBox
                            else Icons.Default.CheckBoxOutlineBlank,
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(checkBoxColor),
                    )
                }
            }
        },
    )
}

// -------------
// --- Utils ---
// -------------

private fun bleLock(context: Context, bluetoothToken: LocalBluetoothToken, selectedTask: Task) {
    // The activity is chosen by system type. Any system type not listed here falls through to the
    // empty else branch, and nothing happens.
    when (bluetoothToken.systemType()) {
        // This Bluetooth unlock-style flow is told only to lock through "lock_only". It gets no
        // pendingTaskAction extra, unlike the other two system types.
        SystemType.INVERSE -> {
            val intent = Intent(context, BleLockActivity::class.java)
            intent.putExtra("taskId", selectedTask.id)
            intent.putExtra("vehicleName", selectedTask.vehicle.name)
            intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
            intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
            intent.putExtra("lock_only", true)
            context.startActivity(intent)
        }

        SystemType.MOVINBLUE -> {
            // A token that is not downloaded yet opens the init activity with only the task id.
            // This call then launches no lock activity.
            if (bluetoothToken.downloaded) {
                val intent = Intent(context, MIBActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                intent.putExtra("vehicleName", selectedTask.vehicle.name)
                intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
                intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
                intent.putExtra("pendingTaskAction", "lock")
                intent.putExtra("lock_only", true)
                context.startActivity(intent)
            } else {
                val intent = Intent(context, MIBInitActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                context.startActivity(intent)
            }
        }

        // This branch has the same structure as MOVINBLUE but uses the VK activities.
        SystemType.VIRTUALKEY -> {
            if (bluetoothToken.downloaded) {
                val intent = Intent(context, VKActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                intent.putExtra("vehicleName", selectedTask.vehicle.name)
                intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
                intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
                intent.putExtra("pendingTaskAction", "lock")
                intent.putExtra("lock_only", true)
                context.startActivity(intent)
            } else {
                // This mirrors the MOVINBLUE init path, passing only the task id.
                val intent = Intent(context, VKInitActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                context.startActivity(intent)
            }
        }

        else -> {}
    }
}

/**
 * This is the unlock counterpart of bleLock, with the same dispatch and downloaded checks. It
 * passes "unlock" as the pending action and sets no "lock_only" extra.
 */
private fun bleUnlock(context: Context, bluetoothToken: LocalBluetoothToken, selectedTask: Task) {
    when (bluetoothToken.systemType()) {

        // The Inverse unlock gets its own activity, so it needs no action extra.
        SystemType.INVERSE -> {
            val intent = Intent(context, BleUnlockActivity::class.java)
            intent.putExtra("vehicleName", selectedTask.vehicle.name)
            intent.putExtra("taskId", selectedTask.id)
            intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
            intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
            context.startActivity(intent)
        }

        SystemType.MOVINBLUE -> {
            // With the token already downloaded, this opens the MIB activity directly with the
            // unlock action.
            if (bluetoothToken.downloaded) {
                val intent = Intent(context, MIBActivity::class.java)
                intent.putExtra("vehicleName", selectedTask.vehicle.name)
                intent.putExtra("taskId", selectedTask.id)
                intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
                intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
                intent.putExtra("pendingTaskAction", "unlock")

                context.startActivity(intent)
            } else {
                // Without a downloaded token, this opens init with only the task id, as in
                // bleLock.
                val intent = Intent(context, MIBInitActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                context.startActivity(intent)
            }
        }

        SystemType.VIRTUALKEY -> {
            // This is the VK unlock path. Its extras match the MOVINBLUE unlock branch.
            if (bluetoothToken.downloaded) {
                val intent = Intent(context, VKActivity::class.java)
                intent.putExtra("vehicleName", selectedTask.vehicle.name)
                intent.putExtra("taskId", selectedTask.id)
                intent.putExtra("isElectric", selectedTask.vehicle.isElectric)
                intent.putExtra("isScooter", selectedTask.vehicle.isScooter)
                intent.putExtra("pendingTaskAction", "unlock")

                context.startActivity(intent)
            } else {
                // This is the same init fallback used by the lock path.
                val intent = Intent(context, VKInitActivity::class.java)
                intent.putExtra("taskId", selectedTask.id)
                context.startActivity(intent)
            }
        }

        else -> {}
    }
}
