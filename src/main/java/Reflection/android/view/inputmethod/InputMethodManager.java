package Reflection.android.view.inputmethod;

import Reflection.RefClass;
import Reflection.RefObject;

import android.os.IInterface;

/** Mirror of {@code android.view.inputmethod.InputMethodManager}. */
public class InputMethodManager {
    public static Class<?> Class = RefClass.load(InputMethodManager.class, "android.view.inputmethod.InputMethodManager");
    public static RefObject<IInterface> mService;
}
