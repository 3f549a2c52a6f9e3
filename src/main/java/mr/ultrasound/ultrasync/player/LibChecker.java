/*
 * Static helpers that redirect a caller activity through InitLibs. The ARM and x86 variants each
 * copy the caller's extras and data into an intent, add the caller's package, the target
 * className, the message id and the check flags, start InitLibs and finish the caller. They return
 * false when this redirect happens and true when the caller should continue itself.
 * checkVitamioLibs always delegates to the ARM variant.
 */
package mr.ultrasound.ultrasync.player;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public final class LibChecker {

	public static final String FROM_ME = "fromVitamioInitActivity";


	public static final boolean checkVitamioLibs(Activity ctx, String className, int msgID, boolean check_service) {
		return checkVitamioLibsOnARM(ctx, className, msgID, check_service);
	}
	
	public static final boolean checkVitamioLibsOnARM(Activity ctx, String className, int msgID, boolean check_service) {
		boolean check_lib = false;
		// check_lib is fixed to false here, so the redirect happens only when check_service is
		// true.
		if (check_lib || check_service) {
			Intent i = new Intent(ctx, InitLibs.class);
			i.putExtras(ctx.getIntent());
			i.setData(ctx.getIntent().getData());
			i.putExtra("package", ctx.getApplicationInfo().packageName);
			i.putExtra("className", className);
			i.putExtra("EXTRA_MSG", msgID);
			i.putExtra("CHECK_LIB", check_lib);
			i.putExtra("CHECK_SERVICE", check_service);
			ctx.startActivity(i);
			ctx.finish();
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true when the "libs" folder under the data directory is missing or does not hold
	 * exactly 13 entries.
	 */
	private static final boolean needCheckLib(Activity ctx) {
		boolean check = false;
		String dataDir = ctx.getApplicationInfo().dataDir;
		File libs = new File(dataDir + "/libs");
	
		if (!libs.exists()) {
			check = true;
		} else {
			File[] files = libs.listFiles();
			if(files.length != 13)
				check = true;
		}
	
		return check;
	}
	
	public static final boolean checkVitamioLibsOnX86(Activity ctx, String className, int msgID, boolean check_service) {
		if (check_service) {
			Intent i = new Intent(ctx, InitLibs.class);
			i.putExtras(ctx.getIntent());
			i.setData(ctx.getIntent().getData());
			i.putExtra("package", ctx.getApplicationInfo().packageName);
			i.putExtra("className", className);
			i.putExtra("EXTRA_MSG", msgID);
			// CHECK_LIB is always false here, so InitLibs treats the library step as already done.
			i.putExtra("CHECK_LIB", false);
			i.putExtra("CHECK_SERVICE", check_service);
			ctx.startActivity(i);
			ctx.finish();
			
			return false;
		}

		return true;
	}

}
