package com.zenrimex.core.ui.datacable;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import com.zenrimex.utilities.ByteCodec;
import com.zenrimex.utilities.PermissionHelper;

import com.zenrimex.core.BaseActivity;
import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.LayoutIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.databinding.DataCableBinding;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.HintDlg;
import com.zenrimex.utilitytools.FTPServerService;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class DataCableActivity extends BaseActivity {
    public static final Companion Companion = new Companion();

    private static final String PREF_PERMISSION_CONFIRMED = "DATACABLE_FILE_ACCESS_CONFIRMED";

    private DataCableBinding binding;

    public DataCableBinding getBinding() {
        return binding;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(StyleIds.AppTheme);
        super.onCreate(savedInstanceState);
        DataCableBinding dataBinding = DataBindingUtil.setContentView(this, LayoutIds.data_cable);
        dataBinding.setLifecycleOwner(this);

        if (ConnectionMaintainService.holder.isRunning()) {
            loadAdView(dataBinding.adView);
        }

        setSupportActionBar(dataBinding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(DrawableRes.data_cable);
        }

        dataBinding.toggle.setOnClickListener(v -> toggleFtpServer());
        dataBinding.sendBtn.setOnClickListener(v -> Companion.sendFtpCredentials());

        if (FTPServerService.Companion.isRunning()) {
            dataBinding.toggle.setImageResource(DrawableRes.data_cable_on);

            ActiveConnection activeConnection = ConnectionMaintainService.holder.getActiveConnection();
            String credentials = "ftp://admin:admin@" + (activeConnection == null ? null : activeConnection.getAddress()) + ":28456";
            dataBinding.textCredential.setText(credentials);
            dataBinding.toggleHint.setText(StringIds.tap_to_disconnect);
            dataBinding.sendBtn.setVisibility(View.VISIBLE);
        } else {
            dataBinding.toggle.setImageResource(DrawableRes.data_cable_off);

            dataBinding.textCredential.setText("");
            dataBinding.toggleHint.setText(StringIds.tap_to_connect);
            dataBinding.sendBtn.setVisibility(View.GONE);
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = getExternalFilesDir(null);

            StatFs statFs = new StatFs(path != null ? path.getPath() : null);
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            long usedBlocks = totalBlocks - availableBlocks;

            String[] totalSpace = ByteCodec.formatSize(totalBlocks * blockSize);
            String[] usedSpace = ByteCodec.formatSize(usedBlocks * blockSize);

            dataBinding.textView8.setText("" + getText(StringIds.data_cable_used)
                    + usedSpace[0] + usedSpace[1] + "/" + totalSpace[0] + totalSpace[1]);

            dataBinding.progressBar.setMax((int) totalBlocks);
            dataBinding.progressBar.setProgress((int) usedBlocks);
        } else if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getText(StringIds.storage_not_available), Toast.LENGTH_SHORT).show();
            dataBinding.toggle.setEnabled(false);
        }
        binding = dataBinding;
    }

    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean needShowReason = PermissionHelper.Companion.shouldShowRationale(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            if (!needShowReason) {
                new AlertDialog.Builder(this)
                        .setTitle(StringIds.data_cable_request_title)
                        .setMessage(StringIds.data_cable_need_companion)
                        .setNegativeButton(StringIds.cancel, (dialog, which) -> {
                        })
                        .setPositiveButton(StringIds.download_companion, (dialog, which) ->
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/#download"))))
                        .create().show();
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    new AlertDialog.Builder(this)
                            .setTitle(StringIds.data_cable_request_title)
                            .setMessage(StringIds.data_cable_permission_request_android10)
                            .setPositiveButton(StringIds.dialog_ok, (dialog, which) -> {
                            })
                            .create().show();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //android 11 and above
                    if (!Environment.isExternalStorageManager()) {
                        if (!getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_PERMISSION_CONFIRMED, false)) {
                            DialogInterface.OnClickListener confirmStep1 = (dialog, which) -> {
                                if (which == 1) {
                                    SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
                                    edit.putBoolean(PREF_PERMISSION_CONFIRMED, true);
                                    edit.apply();
                                }
                                dialog.dismiss();
                            };

                            DialogInterface.OnClickListener confirmStep2 = (dialog, which) -> {
                                if (which == 1) {
                                    SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
                                    edit.putBoolean(PREF_PERMISSION_CONFIRMED, true);
                                    edit.apply();
                                }
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                            };
                            HintDlg dialog = HintDlg.Companion.newInstance(getString(StringIds.update_dialog_title),
                                    getString(StringIds.data_cable_permission_request),
                                    confirmStep1, confirmStep2);
                            dialog.show(getSupportFragmentManager(), "hint_dlg");
                        }
                    } else {
                        return true;
                    }
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(StringIds.data_cable_request_title)
                            .setMessage(StringIds.data_cable_permission_request)
                            .setPositiveButton(StringIds.dialog_ok, (dialog, which) ->
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            0))
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void toggleFtpServer() {
        if (ConnectionMaintainService.holder.isRunning()
                && checkStoragePermission()) {
            if (FTPServerService.Companion.isRunning()) {
                stopService(new Intent(this, FTPServerService.class));
                // update ui
                if (binding != null) {
                    binding.toggle.setImageResource(DrawableRes.data_cable_off);

                    binding.textCredential.setText("");
                    binding.toggleHint.setText(StringIds.tap_to_connect);
                    binding.sendBtn.setVisibility(View.GONE);
                }
            } else {
                ActiveConnection activeConnection = ConnectionMaintainService.holder.getActiveConnection();
                if (activeConnection != null) {
                    startService(new Intent(DataCableActivity.this, FTPServerService.class));
                    // update ui
                    if (getBinding() != null) {
                        getBinding().toggle.setImageResource(DrawableRes.data_cable_on);

                        String credentials = "ftp://admin:admin@" + activeConnection.getHostAddress() + ":28456";
                        getBinding().textCredential.setText(credentials);
                        getBinding().toggleHint.setText(StringIds.tap_to_disconnect);
                        getBinding().sendBtn.setVisibility(View.VISIBLE);
                    }

                    Companion.sendFtpCredentials();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    public static final class Companion {
        private Companion() {
        }

        public void sendFtpCredentials() {
            ActiveConnection activeConnection = ConnectionMaintainService.holder.getActiveConnection();
            if (activeConnection != null) {
                String str = "ftp://admin:admin@" + activeConnection.getHostAddress() +
                        ":28456" + System.getenv("EXTERNAL_STORAGE"); //save storage path
                try {
                    byte[] strByte = ByteCodec.encodeString(str);
                    // command byte, 4-byte length, then the payload
                    byte[] IP_HINT = new byte[strByte.length + 5];
                    IP_HINT[0] = 0x19;
                    ByteCodec.writeInt(strByte.length, IP_HINT, 1);
                    System.arraycopy(strByte, 0, IP_HINT, 5, strByte.length);
                    activeConnection.send(IP_HINT);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleFtpServer();
            } else {
                Toast.makeText(this, StringIds.insufficient_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
