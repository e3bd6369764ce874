// Stand-in for the part of Android that draws toasts, under Robolectric: Robolectric's toast gives no text toast a
// view, while Android gives one its platform view when the app targets SDK 29 or lower (from SDK 30 on the system
// draws text toasts, and getView() is null). Registered for all tests and the start command in robolectric.properties.
package standin;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			toast.setView(ToastPresenter.getTextToastView(context, text));
		}
		return toast;
	}
}
