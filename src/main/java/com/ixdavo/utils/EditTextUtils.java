/*
 * Locks down text entry fields: each EditText gets its long-press selection and insertion menus
 * replaced by a callback that refuses to open them, and text-class fields also get suggestions
 * and, where supported, autofill turned off. hardenDialog starts from the dialog window's decor
 * view, hardenAllIn walks the view tree depth first, and hardenInput does the per-field work once.
 * A view tag marks finished fields so repeat calls return early. Any failure is logged and
 * swallowed rather than thrown to the caller.
 */
package com.ixdavo.utils;

import android.app.Dialog;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdavo.panel.R;

/**
 * EditText 工具类：硬化输入框（仅文本输入类）
 * - 禁用长按选择/粘贴/复制菜单
 * - 关闭输入法联想建议
 * - 关闭 autofill（Android O+）
 * - 使用 `tag_edit_text_hardened` 作为幂等标记
 */
public class EditTextUtils {
    private static final String TAG = "EditTextUtils";

    /**
     * 硬化单个 EditText
     * @param editText 需要处理的 EditText
     */
    public static void hardenInput(EditText editText) {
        if (editText == null) return;
        if (editText.getTag(R.id.tag_edit_text_hardened) != null) return;

        try {
            // 禁用自定义与系统的长按菜单
            disableSelectionMenu(editText);

            // 关闭输入法联想建议（仅在文本输入类）
            int type = editText.getInputType();
            // Masking keeps only the class bits, so a text password field (text class plus a
            // variation) still counts as text, while number or phone fields keep their input type
            // untouched.
            int textVariation = type & android.text.InputType.TYPE_MASK_CLASS;
            // The flag check skips setInputType when suggestions are already off.
            if (textVariation == android.text.InputType.TYPE_CLASS_TEXT
                    && (type & android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0) {
                type |= android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                editText.setInputType(type);
            }

            // Android O+: 禁用 autofill
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Uses the same text-class test as the suggestions step, so non-text fields keep
                // their autofill setting.
                if (textVariation == android.text.InputType.TYPE_CLASS_TEXT) {
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
            }

            // The tag is set last, after every step succeeded, so a field whose hardening threw is
            // tried again on a later call.
            editText.setTag(R.id.tag_edit_text_hardened, Boolean.TRUE);
        } catch (Throwable t) {
            Log.w(TAG, "hardenInput failed", t);
        }
    }

    /**
     * 硬化某个 View 层级中的所有 EditText
     */
    public static void hardenAllIn(View root) {
        if (root == null) return;
        try {
            // An EditText is treated as a leaf; only ViewGroups are descended into, and any other
            // view is ignored.
            if (root instanceof EditText) {
                hardenInput((EditText) root);
            } else if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    hardenAllIn(vg.getChildAt(i));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "hardenAllIn failed", t);
        }
    }

    /**
     * 硬化 Dialog 内的 EditText
     */
    public static void hardenDialog(Dialog dialog) {
        // A dialog without a window is left alone; otherwise the decor view covers all of the
        // window's content.
        if (dialog == null || dialog.getWindow() == null) return;
        try {
            View decor = dialog.getWindow().getDecorView();
            hardenAllIn(decor);
        } catch (Throwable t) {
            Log.w(TAG, "hardenDialog failed", t);
        }
    }

    /**
     * 禁用文本选择与长按菜单
     */
    public static void disableSelectionMenu(EditText editText) {
        if (editText == null) return;
        // Both callbacks refuse to create their menu, so neither the selection toolbar nor the
        // cursor paste popup appears; the insertion callback exists only from API 23, hence the
        // version check.
        editText.setCustomSelectionActionModeCallback(NoSelectionActionModeCallback.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editText.setCustomInsertionActionModeCallback(NoSelectionActionModeCallback.getInstance());
        }
        editText.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setTextIsSelectable(false);
        }
    }

    /**
     * 禁用选择菜单的回调（单例）
     */
    public static class NoSelectionActionModeCallback implements ActionMode.Callback {
        /**
         * volatile lets the double-checked locking below publish a fully built instance to other
         * threads.
         */
        private static volatile NoSelectionActionModeCallback instance;
        public static NoSelectionActionModeCallback getInstance() {
            if (instance == null) {
                synchronized (NoSelectionActionModeCallback.class) {
                    if (instance == null) {
                        instance = new NoSelectionActionModeCallback();
                    }
                }
            }
            return instance;
        }
        private NoSelectionActionModeCallback() {}

        /**
         * Returning false from onCreateActionMode aborts the action mode, so no menu is shown;
         * onActionItemClicked reports any click as handled.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }
        @Override
        public void onDestroyActionMode(ActionMode mode) { /* no-op */ }
    }
}
