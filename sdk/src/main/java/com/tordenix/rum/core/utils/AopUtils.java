/*
 * Reflection and view helpers that turn click targets into short text labels. getViewDesc builds a
 * "SimpleClassName/text#resourceName" label using getViewId, getMenuItem builds the same shape for
 * menu items, and getDialogClickView finds the clicked button or list in an alert dialog and
 * describes it through getViewDesc. The other methods give null-tolerant class names and unwrap a
 * Context to its Activity.
 */
package com.tordenix.rum.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenix.rum.android.sdk.core.ApplicationHolder;
import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.lang.reflect.Method;

public class AopUtils {
    private static final String TAG = "AopUtils";
    public static Class<?> getClass(final Object object) {
        if (object == null) return null;
        return object.getClass();
    }

    public static String getClassName(final Object object) {
        if (object == null) return "";
        // A Class argument is named as itself rather than as "Class", e.g. String.class gives
        // "String".
        if (object instanceof java.lang.Class) {
            return ((Class) object).getSimpleName();
        }
        return object.getClass().getSimpleName();
    }

    public static String getSupperClassName(final Object object) {
        if (object == null) return "";
        // For a Class with no superclass, such as Object.class, the exception is logged and the
        // code falls through to the Class object's own superclass, giving "Object".
        if (object instanceof java.lang.Class) {
            try {
                return ((Class) object).getSuperclass().getSimpleName();
            } catch (Exception e) {
                RumLogger.warning(TAG, "get super class name failed, e: %s", e.getMessage());
            }
        }
        return object.getClass().getSuperclass().getSimpleName();
    }

    public static Activity getActivityFromContext(Context context) {
        Activity activity = null;
        try {
            if (context != null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    // Walks the wrapper chain through getBaseContext until an Activity or a
                    // non-wrapper, including null, is reached; null is returned when no Activity
                    // is found.
                    while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                        context = ((ContextWrapper) context).getBaseContext();
                    }
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }
                }
            }
        } catch (Exception e) {
            RumLogger.warning(TAG, "getActivityFromContext failed, e: %s", e.getMessage());
        }
        return activity;
    }

    public static String getMenuItem(MenuItem item) {
        try {
            // Builds "SimpleClassName/title#entryName"; an item id with no resource entry makes
            // getResourceEntryName throw, so the whole label becomes an empty string.
            return item.getClass().getSimpleName() + "/"
                    + item.getTitle() + "#"
                    + ApplicationHolder.getApplication().getResources().getResourceEntryName(item.getItemId());
        } catch (Exception e) {
            RumLogger.warning(TAG, "get menu item failed, e: %s", e.getMessage());
            return "";
        }
    }

    public static String getViewDesc(View view) {
        final StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.insert(0, view.getClass().getSimpleName() + "/");
        if (view instanceof TextView) {
            stringBuffer.append(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            View childView = ((ViewGroup) view).getChildAt(0);
            if (childView instanceof TextView) {
                stringBuffer.append(((TextView) childView).getText().toString());
            }
        }
        // Without a resource name the "#" part is left out, e.g. a Button reading "OK" with no id
        // yields "Button/OK".
        String viewId = getViewId(view);
        if (viewId != null) {
            stringBuffer
                    .append("#")
                    .append(viewId);
        }
        return stringBuffer.toString();
    }

    public static String getViewId(View view) {
        String idString = null;
        try {
            // NO_ID views skip the lookup; ids that are not resource entries, such as generated
            // ones, throw inside and leave the result null.
            if (view.getId() != View.NO_ID) {
                idString = view.getContext().getResources().getResourceEntryName(view.getId());
            }
        } catch (Exception ignored) {
        }
        return idString;
    }

    /**
     * Returns null unless the support or AndroidX AlertDialog class can be loaded, even for a
     * platform AlertDialog; when both load, the support class is used for the library check.
     */
    public static String getDialogClickView(Dialog dialog, int whichButton) {
        Class<?> supportAlertDialogClass = null;
        Class<?> androidXAlertDialogClass = null;
        try {
            supportAlertDialogClass = ClassResolver.resolve("android.support.v7.app.AlertDialog");
        } catch (Exception ignored) {
        }
        try {
            androidXAlertDialogClass = ClassResolver.resolve("androidx.appcompat.app.AlertDialog");
        } catch (Exception ignored) {
        }
        if (supportAlertDialogClass == null && androidXAlertDialogClass == null) {
            return null;
        }
        Class<?> currentAlertDialogClass;
        if (supportAlertDialogClass != null) {
            currentAlertDialogClass = supportAlertDialogClass;
        } else {
            currentAlertDialogClass = androidXAlertDialogClass;
        }
        if (dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            // whichButton goes straight to getButton; when no button comes back, for example for a
            // list position, the dialog's list view is described instead.
            final Button button = alertDialog.getButton(whichButton);
            if (button != null) {
                return getViewDesc(button);
            }
            final ListView listView = alertDialog.getListView();
            if (listView != null) {
                return getViewDesc(listView);
            }
        } else if (currentAlertDialogClass.isInstance(dialog)) {
            Button button = null;
            try {
                // Library dialogs are probed through their public getButton(int) and getListView()
                // methods by reflection; any reflection failure is swallowed and the list path or
                // null follows.
                Method getButtonMethod = dialog.getClass().getMethod("getButton", int.class);
                if (getButtonMethod != null) {
                    button = (Button) getButtonMethod.invoke(dialog, whichButton);
                }
            } catch (Exception ignored) {
            }
            if (button != null) {
                return getViewDesc(button);
            } else {
                try {
                    Method getListViewMethod = dialog.getClass().getMethod("getListView");
                    if (getListViewMethod == null) {
                        return null;
                    }
                    ListView listView = (ListView) getListViewMethod.invoke(dialog);
                    if (listView != null) {
                        return getViewDesc(listView);
                    }
                } catch (Exception ignored) {
                }
                return null;
            }
        }
        return null;
    }
}
