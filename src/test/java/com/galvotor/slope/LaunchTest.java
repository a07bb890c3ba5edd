/*
 * Starts whatever activity the manifest marks as the launcher, using its launch intent. It then
 * checks the application class, the GL view placed as content, its EGL config sizes, the billing
 * helper and the static reference to the activity. configSizes reads the chooser's private size
 * fields by reflection.
 */
package com.galvotor.slope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.cocos2dx.cpp.AnalyticsApplication;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherActivityStartsWithTheGameView() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent, not from a fixed name.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(activity.getApplication() instanceof AnalyticsApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// RGB 565 with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		assertEquals("5 6 5 0 16 8", configSizes((GLSurfaceView) content.getChildAt(0)));
		assertNotNull(((Cocos2dxMyActivity) activity).mHelper);
		assertEquals(activity, Cocos2dxMyActivity.my);
	}

	/** The red, green, blue, alpha, depth and stencil sizes that the view's EGL config chooser asks for. */
	private static String configSizes(GLSurfaceView view) throws Exception {
		// These are private fields of the platform GLSurfaceView and its chooser; if one is
		// missing, getDeclaredField throws NoSuchFieldException.
		Field chooserField = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		chooserField.setAccessible(true);
		Object chooser = chooserField.get(view);
		StringBuilder sizes = new StringBuilder();
		for (String name : new String[] {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"}) {
			Field size = chooser.getClass().getDeclaredField(name);
			size.setAccessible(true);
			sizes.append(sizes.length() == 0 ? "" : " ").append(size.getInt(chooser));
		}
		return sizes.toString();
	}
}
