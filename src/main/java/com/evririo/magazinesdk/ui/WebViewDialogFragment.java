/*
 * Shows a popup MagazineWebView inside a title-less dialog with a close button, and forwards back
 * presses, activity results, pause and resume to that view. newInstance passes the view in memory
 * rather than in arguments, so a fragment the system recreates has no host and dismisses itself.
 */
package com.evririo.magazinesdk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evririo.magazinesdk.ResourceIds;

public final class WebViewDialogFragment extends DialogFragment {
    MagazineWebView host;

    public static WebViewDialogFragment newInstance(MagazineWebView host) {
        WebViewDialogFragment frag = new WebViewDialogFragment();
        frag.setStyle(STYLE_NO_TITLE, 0);
        frag.host = host;
        return frag;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (host != null) {
            // Results reach the popup so its pending file chooser receives the chosen file.
            host.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (host == null) {
            // Reached after recreation, when the popup view no longer exists; the dialog is still
            // built, so the call returns a valid value.
            dismiss();
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Only the key's release goes back, so one press is one page.
                    if (event.getAction() == KeyEvent.ACTION_UP && host != null && host.handleBack()) {
                        handled = true;
                        break;
                    }
                // A back press the popup cannot handle falls through unhandled, so the dialog's
                // default back handling closes it.
                default:
                    break;
                }
                return handled;
            }
        });
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FrameLayout rootView =
                (FrameLayout)layoutInflater.inflate(ResourceIds.LayoutIds.mz_sdk_webview_dialog, viewGroup, false);
        rootView.findViewById(ResourceIds.IdIds.mz_sdk_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
        if (host != null) {
            // Index 0 draws the web view beneath the layout's existing children.
            rootView.addView(host, 0);
        }
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (host != null) {
            // The popup's WebView and its dots animation follow the dialog's lifecycle.
            host.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (host != null) {
            host.onResume();
        }
    }
}
