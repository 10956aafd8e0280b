package com.prilelix.view;

import static b00li.tv.LiveManagerTest.waitFor;
import static com.prilelix.view.Screens.click;
import static com.prilelix.view.Screens.listed;
import static com.prilelix.view.Screens.open;
import static com.prilelix.view.Screens.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import b00li.tv.TVUMLicense;
import com.ellaro.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prilelix.MainUI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.Scheduler;
import replacements.PriceServer;

/** J15 and J2's renewal code: the VIP screen from the left menu of a TV box, behind the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@LooperMode(LooperMode.Mode.LEGACY)
public class PurchaseFragmentTest {
    @Test
    public void listsThePlansFromThePriceLinkAndDrawsThePurchaseLinkAsAQrCode() throws Exception {
        MainUI ui = Screens.start();
        Screens.productConfig(ui.getAppContext(), "{\"priceLink\":\"" + PriceServer.URL + "\","
                + "\"purchaseLink\":\"http://127.0.0.1:18600/buy?cid=$customerId&pid=$productId\"}");
        shadowOf((UiModeManager) ui.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        View screen = open(ui, R.id.ctly_vips);
        waitFor(() -> listed(screen, R.id.glv_prices).size() == 12);
        assertEquals(asList("18% off", "¥980", "¥1,200", "1 month"), listed(screen, R.id.glv_prices).subList(0, 4));
        assertEquals("You are on a trial. Choose a plan below to keep watching.", text(screen, R.id.tv_notice));

        // on a TV box (the host's UI mode) "buy now" shows the purchase link (no account: no ids in it) as a QR code to scan
        click(screen.findViewById(R.id.tv_btn_buynow));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_qrcode) != null);
        Bitmap qr = ((BitmapDrawable) ShadowDialog.getLatestDialog().<ImageView>findViewById(R.id.iv_qrcode).getDrawable())
                .getBitmap();
        assertEquals("http://127.0.0.1:18600/buy?cid=&pid=", decode(qr));

        // pressed again, and the screen left for the history before the drawn code reaches the looper: no code shows
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.dismiss();
        ShadowLooper.pauseMainLooper();
        Scheduler looper = ShadowLooper.getShadowMainLooper().getScheduler();
        int queued = looper.size();
        screen.findViewById(R.id.tv_btn_buynow).performClick();
        for (long end = System.currentTimeMillis() + 15000; looper.size() == queued && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertTrue(looper.size() > queued);
        ui.findViewById(R.id.ctly_his).performClick();
        ui.getFragmentManager().executePendingTransactions();
        ShadowLooper.unPauseMainLooper();
        Screens.idle();
        assertTrue(ShadowDialog.getLatestDialog() == shown && !shown.isShowing());
    }

    @Test
    public void aRenewalCodeIsRefusedAndAnEmptyOneCaughtFirst() throws Exception {
        MainUI ui = Screens.start();
        View screen = open(ui, R.id.ctly_vips);
        click(screen.findViewById(R.id.tv_btn_fillcode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.tv_btn_ok);
        // an empty code is caught before any request
        click(ok);
        assertEquals(ui.getString(R.string.invalid_renew_code), text(dialog.getWindow().getDecorView(), R.id.tv_msg));

        // renewing needs an account, and none can be made: the code is refused before the licence server is asked,
        // with the translated reason
        dialog.<EditText>findViewById(R.id.et_code).setText("123456789");
        click(ok);
        assertEquals("Please login first.", text(dialog.getWindow().getDecorView(), R.id.tv_msg));
        assertTrue(dialog.isShowing());
    }

    /** The text of a QR code as a phone's scanner reads it (with a quiet zone around it, as on a screen). */
    static String decode(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight(), m = 20;
        int[] pixels = new int[(w + 2 * m) * (h + 2 * m)];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        qr.getPixels(pixels, m * (w + 2 * m) + m, w + 2 * m, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w + 2 * m, h + 2 * m, pixels)))).getText();
    }
}
