// Stand-in for Google Play services' code scanner module and the camera: getClient hands out a scanner whose
// startScan returns the code the run put in front of the camera, an error, or a cancel when there is none.
package com.eltetix.nutrition.client;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.mlkit.vision.codescanner.GmsBarcodeScanning", isInAndroidSdk = false)
public class ScannerStandIn {
  /** What the camera sees at the next scan: a Barcode, an Exception, or null for none (the user cancels). */
  public static Object inFront;

  public static void show(String value, int format) {
    inFront = new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getRawValue": case "getDisplayValue": return value;
        case "getFormat": return format;
        case "getValueType": return Barcode.TYPE_TEXT;
        default: return null;
      }
    }));
  }

  @Implementation protected static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
    return new GmsBarcodeScanner() {
      @Override public Task<Barcode> startScan() {
        Object seen = inFront;
        inFront = null;
        return seen instanceof Barcode ? Tasks.forResult((Barcode) seen) : seen instanceof Exception ? Tasks.forException((Exception) seen) : Tasks.forCanceled();
      }
      @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }
    };
  }
}
