/*
 * Hosts the account list screen: account ids from AccountStore become AuthItems with generated
 * codes, which AuthListAdapter shows, or an empty view when there are none. A CountdownTimer on
 * the shared clock and ticker feeds the remaining time to the adapter and reloads codes at each
 * step change, while a SyncTask started on resume corrects the ticker through onTimeSync. Order
 * matters: onCreate fetches the services, onViewCreated builds views and listeners, onStart starts
 * the timer, onResume starts sync, and onDetach stops both and unregisters from EventBus. Clicks
 * drive scanning behind a camera permission, copying codes, and deleting through two chained
 * dialogs.
 */
package com.welberen.m.authenticator.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welberen.m.authenticator.AccountStore;
import com.welberen.m.authenticator.CountdownTimer;
import com.welberen.m.authenticator.EventBus;
import com.welberen.m.authenticator.NetworkUtils;
import com.welberen.m.authenticator.OtpException;
import com.welberen.m.authenticator.OtpServices;
import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.SyncTask;
import com.welberen.m.authenticator.TimeCorrection;
import com.welberen.m.authenticator.TimeStepper;
import com.welberen.m.authenticator.codelist.AuthItem;
import com.welberen.m.authenticator.codelist.AuthListAdapter;
import com.welberen.m.authenticator.dialog.DeleteDialog;
import com.welberen.m.authenticator.dialog.OperateDialog;
import com.welberen.m.authenticator.permission.PermissionCallback;
import com.welberen.m.authenticator.permission.PermissionDenial;
import com.welberen.m.authenticator.permission.PermissionDeniedListener;
import com.welberen.m.authenticator.permission.PermissionManager;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;
import com.welberen.m.authenticator.scan.CaptureActivity;
import com.welberen.m.authenticator.app.AppServices;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener, AuthListAdapter.AuthItemListener, EventBus.BusListener, SyncTask.SyncListener {

    private RecyclerView recyclerView;
    private ImageButton scanButton;
    private Toolbar toolbar;
    private View scanButtonContainer;
    private View emptyView;

    /**
     * Both come from OtpServices in onCreate and are handed to every CountdownTimer; ticker is
     * also corrected by onTimeSync.
     */
    private TimeStepper clock;
    private TimeCorrection ticker;
    private OtpServices services;
    private AccountStore accountStore;

    /**
     * Last millisecond value from the timer, pushed to the adapter by refreshCodes.
     */
    private int remainingMillis;
    private CountdownTimer countdownTimer;
    private AuthListAdapter adapter;

    private SyncTask syncTask;

    /**
     * Rebuilt in place by loadAccounts and passed as-is to adapter.setItems; list positions from
     * the adapter index into it, as showDeleteDialog relies on.
     */
    private List<AuthItem> accounts = new ArrayList<>();

    /**
     * Creates the adapter that setListeners and refreshCodes use, so it has to run first.
     */
    private void initViews(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        this.scanButton = (ImageButton) view.findViewById(R.id.ib_scan);

        this.toolbar = (Toolbar) view.findViewById(R.id.fragment_main_toolbar);
        this.scanButtonContainer = view.findViewById(R.id.scan_btn);
        this.emptyView = view.findViewById(R.id.fragment_main_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AuthListAdapter(getContext());
        adapter.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        LollipopDrawablesCompat.setBackground(this.scanButtonContainer, R.drawable.ripple_circle_bg, null);
    }

    /**
     * Toggles between the empty placeholder and the list: empty hides the list and scan button and
     * makes the toolbar transparent, otherwise the toolbar gets main_color.
     */
    private void showEmpty(boolean empty) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            scanButtonContainer.setVisibility(View.GONE);
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            scanButtonContainer.setVisibility(View.VISIBLE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        }
    }

    /**
     * Stores the value and immediately redraws the countdown through the adapter.
     */
    private void setRemainingMillis(int remainingMillis) {
        this.remainingMillis = remainingMillis;
        refreshCodes();
    }

    /**
     * Narrows the timer's long to int before storing it.
     */
    private void onTimeTick(long millisUntilFinished) {
        setRemainingMillis((int) millisUntilFinished);
    }

    /**
     * position is looked up in accounts only when the user confirms; the matching account is
     * removed by its label, and loadAccounts rebuilds the list and the empty state.
     */
    private void showDeleteDialog(final int position){
        final DeleteDialog deleteDialog = new DeleteDialog(getContext());
        deleteDialog.setTitleText(getResources().getString(R.string.delete_passwork_title));
        deleteDialog.setContentText(getResources().getString(R.string.delete_tips));
        deleteDialog.setListener(new DeleteDialog.DeleteListener() {
            @Override
            public void onConfirm() {
                AuthItem authItem =  accounts.get(position);
                accountStore.removeAccount(authItem.label);
                loadAccounts();
            }
        });
        deleteDialog.show();
    }

    /**
     * Registers this fragment on the EventBus singleton; onDetach unregisters it.
     */
    private void setListeners() {
        scanButton.setOnClickListener(this);
        scanButtonContainer.setOnClickListener(this);
        adapter.setItemListener(this);
        EventBus.getInstance().register(this);
    }

    private void startSyncIfOnline() {
        if (NetworkUtils.isOnline(getContext())) {
            // A task is created and started only while online; offline, the earlier
            // task, if any, is kept.
            syncTask = new SyncTask();
            // The fragment itself is passed as the listener for the task's results.
            syncTask.start(this);
        }
    }

    /**
     * Stops any running timer first so repeated onStart calls never leave two timers ticking.
     */
    private void startTimer() {
        stopTimer();
        countdownTimer = new CountdownTimer(clock, ticker, 100L);
        countdownTimer.setListener(new CountdownTimer.CountdownListener() {
            @Override
            public void onStepChanged() {
                // Step changes are handled unless the fragment is detached, even while paused.
                if (!MainFragment.this.isDetached()) {
                    onTimerFinished();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks only update the display while the fragment is resumed; ticks while paused
                // are dropped.
                if (MainFragment.this.isResumed()) {
                    onTimeTick(millisUntilFinished);
                }
            }
        });
        countdownTimer.runNow();
    }

    private void stopTimer() {
        // Nulling the field makes a second call a no-op.
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }
    }
    /**
     * Handles the result of the camera request that onClick issues with code 10; other codes do
     * nothing on grant.
     */
    private PermissionCallback permissionCallback =new PermissionCallback() {
        @Override
        public void onGranted(int requestCode, @NonNull List<String> permission) {
            switch (requestCode) {
                case 10:
                    openScanner();
                    break;
            }
        }

        @Override
        public void onDenied(int requestCode, @NonNull List<String> permission) {
            String message="";
            switch (requestCode) {
                case 10:
                    // Even on this path the permissions are rechecked, and the scanner still opens
                    // if they turn out to be held.
                    if(PermissionManager.hasPermissions(getContext(),permission)){
                        openScanner();
                    }else{
                        Toast.makeText(getContext(),R.string.fail_obtain_camera_permission, Toast.LENGTH_SHORT).show();
                        message = getString(R.string.allow_permission,getString(R.string.camera));
                    }
                    break;
            }
            // For any code, a permanent denial opens the settings dialog with request code 30;
            // message stays empty unless the code 10 failure branch filled it.
            if(PermissionManager.isPermanentlyDenied(MainFragment.this, permission)){
                PermissionManager.settingsDialog(MainFragment.this, 30).setMessage(message).show();
            }
        }
    };


    private void refreshCodes() {
        adapter.updateCountdown(remainingMillis);
    }

    /**
     * At a step change the list is rebuilt with new codes before the adapter gets a remaining
     * value of 1.
     */
    private void onTimerFinished() {
        loadAccounts();
        setRemainingMillis(1);
    }


    private void openScanner(){
        startActivity(new Intent(getContext(), CaptureActivity.class));
    }





    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must be set before any timer or load call, since startTimer and addAccount read
        // them.
        accountStore = AppServices.getAccountStore();
        services = AppServices.getOtpServices();
        clock = services.getClock();
        ticker = services.getTicker();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the timer from onStart, cancels the sync task only if one was started, and removes
        // the EventBus registration.
        countdownTimer.stop();
        if(null != syncTask)
        syncTask.cancel();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, creating a new SyncTask each time the device is online.
        startSyncIfOnline();

    }

    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_scan:
            // Both the scan icon and its container start the same request; denial details go to a
            // dialog built by PermissionManager.denialDialog.
            case R.id.scan_btn:
                PermissionManager.with(this)
                        .requestCode(10)
                        .permissions(new String[]{Manifest.permission.CAMERA})
                        .callback(permissionCallback)
                        .deniedListener(new PermissionDeniedListener() {
                            @Override
                            public void onDenied(int requestCode, PermissionDenial denial) {
                                PermissionManager.denialDialog(getContext(), denial).show();
                            }
                        })
                        .request();
                break;
            default:
                break;
        }
    }

    /**
     * Appends one AuthItem to accounts. HOTP accounts are pinned and keep the empty_pin text
     * unless forceRefresh is true; every other type gets a fresh code. If generateCode throws, the
     * exception propagates and nothing is appended. Example: loadAccounts passes false, so an HOTP
     * entry shows the placeholder while any other entry shows its generated code.
     */
    public void addAccount(String accountName, boolean forceRefresh) throws OtpException {

        AuthItem editingItem = new AuthItem();
        editingItem.authCode = getString(R.string.empty_pin);
        editingItem.checked = true;

        AccountStore.OtpType type = accountStore.getOtpType(accountName);
        editingItem.pinned = (type == AccountStore.OtpType.HOTP);
        editingItem.label = accountName;
        if (!editingItem.pinned || forceRefresh) {
            String otpCode = services.generateCode(accountName);
            editingItem.authCode = otpCode;
            editingItem.checked = true;
        }
        accounts.add(editingItem);

    }

    /**
     * Null until onViewCreated has run initViews.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    public void loadAccounts() {

        ArrayList<String> usersList = new ArrayList<>();
        accountStore.getAccountIds(usersList);
        int usersCount = usersList.size();

        accounts.clear();
        // Accounts whose code generation throws OtpException are skipped; the rest are handed to
        // the adapter. With zero ids, only the empty view is shown and the adapter is not given
        // the cleared list.
        if (usersCount > 0) {
            showEmpty(false);
            for (int i = 0; i < usersCount; i++) {
                String user = usersList.get(i);
                try {
                    addAccount(user, false);
                } catch (OtpException ignored) {
                }
            }
            adapter.setItems(accounts);
        } else {
            showEmpty(true);
        }
    }

    // reloads the accounts
    @Override
    public void onRefresh() {
        loadAccounts();
    }

    @Override
    public void onItemClick(String code) {
        // Uses the legacy android.text.ClipboardManager, whose setText replaces the clipboard
        // contents with the code.
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(code);

        Toast.makeText(getContext(), getString(R.string.copy_toclipbord), Toast.LENGTH_SHORT).show();
    }

    /**
     * A long press opens the action dialog; its content click leads to the delete confirmation for
     * the same position.
     */
    @Override
    public void onItemLongClick(final int position) {
        final OperateDialog operateDialog =new OperateDialog(getContext());
        operateDialog.setListener(new OperateDialog.ClickListener() {
            @Override
            public void onContentClick() {
                showDeleteDialog(position);
            }
        });
        operateDialog.show();
    }

    @Override
    public void onTimeSync(long currentTime) {
        Log.d("-----", "time = " + currentTime);
        // Syncs the ticker to the server time, passing the device clock at the sync in ms.
        ticker.sync(currentTime, System.currentTimeMillis());
    }
}
