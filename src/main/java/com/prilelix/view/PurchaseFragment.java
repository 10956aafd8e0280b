/*
 * Shows a subscription purchase screen: a horizontal list of price plans, a promotion image, a
 * notice describing the current trial or paid status, and buttons to buy, visit the website or
 * enter a renewal code. Price data is fetched from the product config's price link into the shared
 * _vipInfo field, which the list adapter and _updateVIPInfo both read. License updates trigger a
 * refetch of prices, and a settings change to the app language re-renders the notice and list.
 * Links open in a browser, or on TV boxes appear as a QR code built off the main flow by
 * BackgroundTask. Both listeners are registered in onCreate and removed in onDestroy by their
 * stored ids.
 */
package com.prilelix.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener2;
import b00li.tv.NHttpAPI;
import b00li.tv.ProductConfig;
import b00li.tv.TVUMLicense;
import b00li.util.BackgroundTask;
import b00li.util.InputMethodUtil;
import b00li.util.ViewUtil;
import b00li.widget.CustomDialog;
import b00li.widget.GeneralListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.prilelix.model.PlanInfo;
import com.prilelix.model.VIPInfo;
import com.ellaro.R;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

public class PurchaseFragment extends BaseFragment {
    private Button tv_btn_buynow;
    private Button tv_btn_fillcode;
    private ImageView iv_promotion;
    private TextView tv_notice;
    private TextView _noticeTextView;
    private GeneralListView glv_prices;
    private Button tv_website_link;
    private Button tv_purchase_link;

    /**
     * One client instance is reused for every price request this fragment makes.
     */
    private NHttpAPI nHttpAPI = new NHttpAPI();
    /**
     * Latest successfully parsed price data, or null until the first fetch succeeds; read by the
     * list adapter and by _updateVIPInfo.
     */
    private VIPInfo _vipInfo;
    /**
     * Listener id returned by the license registry; -1 means no listener is registered, which is
     * what onCreate and onDestroy test.
     */
    private int _licenseChangeId = -1;
    /**
     * Listener id returned by the settings registry, with the same -1 convention as
     * _licenseChangeId.
     */
    private int _lanChangedId = -1;

    public PurchaseFragment() {
        super();
    }

    @Override
    public void onAttach() {
        super.onAttach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _initHandler();

        // The -1 check keeps a second onCreate on the same instance from registering a duplicate
        // listener whose id would then be lost.
        if (_licenseChangeId == -1) {
            // On any license change the prices are fetched again, since the price link's response
            // may depend on the account.
            _licenseChangeId = _appCtx.license().addLicenseUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    _updateLicense();
                    _loadingPrices();
                }
            });
            // The first fetch starts right after registration, so prices load even if no license
            // update ever fires.
            _loadingPrices();
        }

        if (_lanChangedId == -1) {
            _lanChangedId = _appCtx.settings().addUpdateListener(new IListener1<String>() {
                @Override
                public void onListen(String path) {
                    // Only the language setting matters here; every other settings path is
                    // ignored.
                    if (path.equals("app.lang")) {
                        _updateVIPInfo();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.purchase_fragment_layout, container, false);
        _initView(layout);
        // Both updates run after _initView so the views they touch are already bound; if prices
        // arrived before the view existed, this is where they are first shown.
        _updateLicense();
        _updateVIPInfo();
        return layout;
    }

    @Override
    public boolean onFirstFocus() {
        return super.onFirstFocus();
    }

    /**
     * Buttons whose config value is null or empty are removed from layout with GONE rather than
     * hidden, so they take no space. The buy-now button and the purchase-link button share one
     * rule because both open the purchase link.
     */
    private void _updateButtonsByProductConfig() {
        ProductConfig productConfig = _appCtx.getProductConfig();
        String website = productConfig.getWebsite();
        if (website != null && !website.isEmpty()) {
            tv_website_link.setVisibility(View.VISIBLE);
        } else {
            tv_website_link.setVisibility(View.GONE);
        }

        String purchaseLink = productConfig.getPurchaseLink();
        if(purchaseLink != null && !purchaseLink.isEmpty()) {
            tv_btn_buynow.setVisibility(View.VISIBLE);
            tv_purchase_link.setVisibility(View.VISIBLE);
        } else {
            tv_btn_buynow.setVisibility(View.GONE);
            tv_purchase_link.setVisibility(View.GONE);
        }
    }

    private void _initView(ConstraintLayout layout) {
        tv_notice = layout.findViewById(R.id.tv_notice);
        glv_prices = layout.findViewById(R.id.glv_prices);
        iv_promotion = layout.findViewById(R.id.iv_promotion);

        tv_purchase_link = layout.findViewById(R.id.tv_purchase_link);
        // The purchase link is read from the config at click time, not at bind time, so a config
        // change is picked up without rebinding.
        tv_purchase_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(_appCtx.getProductConfig().getPurchaseLink());
            }
        });

        tv_website_link = layout.findViewById(R.id.tv_website_link);
        tv_website_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(_appCtx.getProductConfig().getWebsite());
            }
        });

        tv_btn_buynow = layout.findViewById(R.id.tv_btn_buynow);
        tv_btn_buynow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(_appCtx.getProductConfig().getPurchaseLink());
            }
        });

        tv_btn_fillcode = layout.findViewById(R.id.tv_btn_fillcode);
        tv_btn_fillcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFillCodeDialog();
           }
        });

        // Visibility is set once the button fields are assigned; _updateVIPInfo runs this again
        // later to follow config changes.
        _updateButtonsByProductConfig();
        _initGLVPromotion();
    }

    /**
     * Substitutes account details into the link's placeholders, then either opens a browser or
     * shows a QR code. With no account or no customer info both ids stay empty, so a link such as
     * "buy?c=$customerId&p=$productId" becomes "buy?c=&p="; with customer id A1 and no current
     * product it becomes "buy?c=A1&p=".
     */
    private void openLink(String link) {
        if(link == null || link.isEmpty())
            return;

        String customerId = "";
        String productId = "";

        TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();
        if(accountInfo != null && accountInfo.hasCustomerInfo()) {
            customerId = accountInfo.cid;
            TVUMLicense.ProductInfo productInfo = accountInfo.getCurrentProduct();
            if(productInfo != null)
                productId = productInfo.pid;
        }

        final String finalLink = link.replace("$customerId", customerId).replace("$productId", productId);

        if(!_appCtx.isTVBox()) {
            _appCtx.openURLBrowers(finalLink);
        } else {
            // On TV boxes the link is shown as a QR code to scan with a phone
            int w = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_container_width);
            int h = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_qrcode_height);

            BackgroundTask.execute(new BackgroundTask.RunnableWithResult<BitmapDrawable>() {
                @Override
                public BitmapDrawable run() {
                    // Encoding and drawing run in the background task; only the listener below
                    // touches views.
                    return new BitmapDrawable(getResources(), makeQRCode(finalLink, w, h));
                }
            }, new IListener1<BitmapDrawable>() {
                @Override
                public void onListen(BitmapDrawable drawable) {
                    // The QR result arrives asynchronously, so the dialog is shown only if the
                    // fragment is still added and visible by then.
                    if(PurchaseFragment.this.isAdded() && !PurchaseFragment.this.isHidden()) {
                        CustomDialog dlg = new CustomDialog(getActivity(), R.layout.qrcode_dialog, false);
                        ImageView iv = (ImageView) dlg.getContentView().findViewById(R.id.iv_qrcode);
                        iv.setImageDrawable(drawable);
                        dlg.show();
                    }
                }
            });
        }
    }

    /**
     * Encodes the text as a QR code at high error correction with a 4-unit quiet zone, then trims
     * the surplus white around it. Returns null if encoding fails.
     */
    static Bitmap makeQRCode(String content, int width, int height) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 4);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // Crop to the code itself, keeping a 2-module border
            int[] rect = matrix.getEnclosingRectangle();
            rect[0] -= 2;
            rect[1] -= 2;
            int croppedWidth = rect[2] + 4;
            int croppedHeight = rect[3] + 4;
            BitMatrix cropped = new BitMatrix(croppedWidth, croppedHeight);
            // The new matrix is cleared so every cell not set below is white.
            cropped.clear();
            for (int x = 0; x < croppedWidth; x++) {
                for (int y = 0; y < croppedHeight; y++) {
                    if (matrix.get(rect[0] + x, rect[1] + y)) {
                        cropped.set(x, y);
                    }
                }
            }

            int bmpWidth = cropped.getWidth();
            int bmpHeight = cropped.getHeight();
            // Pixels are stored row by row, so index y * width + x matches the layout setPixels
            // expects with a stride of bmpWidth.
            int[] pixels = new int[bmpWidth * bmpHeight];
            for (int y = 0; y < bmpHeight; y++) {
                for (int x = 0; x < bmpWidth; x++) {
                    if (cropped.get(x, y)) {
                        // Opaque black for set cells and opaque white otherwise, so the code scans
                        // regardless of what is behind it.
                        pixels[y * bmpWidth + x] = 0xFF000000;
                    } else {
                        pixels[y * bmpWidth + x] = 0xFFFFFFFF;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a dialog that checks a renewal code locally, then submits it to the license service.
     */
    private void openFillCodeDialog() {
        final CustomDialog dlg = new CustomDialog(_ctx, R.layout.user_fill_code_dialog, false);
        final Button btn_ok_id = dlg.getContentView().findViewById(R.id.tv_btn_ok);
        final Button btn_back_id = dlg.getContentView().findViewById(R.id.tv_btn_back);
        final EditText et_code = dlg.getContentView().findViewById(R.id.et_code);
        final TextView tv_msg = dlg.getContentView().findViewById(R.id.tv_msg);
        btn_back_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        btn_ok_id.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = et_code.getText().toString().trim();
                // The format check runs before any request, so malformed input shows the message
                // without a network call.
                if (!TVUMLicense.validateSN(code)) {
                    tv_msg.setVisibility(View.VISIBLE);
                    tv_msg.setText(R.string.invalid_renew_code);
                    return;
                }

                // OK stays disabled while the charge request is pending, so repeated presses
                // cannot send the same code twice; only onError enables it again.
                btn_ok_id.setEnabled(false);
                _appCtx.license().chargeCid(code, new TVUMLicense.IOnLogin() {
                    @Override
                    public void onError(String status, String message) {
                        tv_msg.setVisibility(View.VISIBLE);
                        // The server status is turned into display text, and focus goes back to
                        // the input so the user can correct the code.
                        tv_msg.setText(TVUMLicense.translateError(status));
                        btn_ok_id.setEnabled(true);
                        et_code.requestFocus();
                    }

                    @Override
                    public void onLogin(TVUMLicense.AccountInfo accountInfo) {
                        // Saving the returned account is expected to cause a license update, which
                        // refetches prices through the listener set in onCreate.
                        _appCtx.license().saveAccount(accountInfo);
                        dlg.dismiss();
                    }});
            }
        });

        dlg.show();
        // Input-method handling is installed after show, once the dialog's content view is on
        // screen.
        InputMethodUtil.installFocusIME((ViewGroup)dlg.getContentView(), true);
    }

    /**
     * Binds the price list to _vipInfo. The count is 0 while no data has loaded, so getItem is
     * only reached once _vipInfo is set. Each row shows a plan's current price, original price,
     * discount and name.
     */
    private void _initGLVPromotion() {
        if (glv_prices == null)
            return;
        glv_prices.setOrientation(RecyclerView.HORIZONTAL, -1, 0);
        glv_prices.setViewAndData(R.layout.vip_price_list_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                if (_vipInfo != null)
                    return _vipInfo.getPlans().size();
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return _vipInfo.getPlans().get(position);
            }

            @Override
            public void fillView(View view, int position, int type) {
                PlanInfo plan = (PlanInfo)getItem(position);

                TextView tv_current_price = view.findViewById(R.id.tv_current_price);
                TextView tv_orgin_price = view.findViewById(R.id.tv_orgin_price);
                TextView tv_discount = view.findViewById(R.id.tv_discount);
                TextView tv_name = view.findViewById(R.id.tv_name);
                tv_current_price.setText(plan.getPrice().text());
                tv_orgin_price.setText(plan.getOriginalPrice().text());
                tv_discount.setText(plan.getDiscount().text());
                tv_name.setText(plan.getName().text());
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Fetches price data from the configured link; with no link it does nothing and _vipInfo stays
     * as it was.
     */
    private void _loadingPrices() {
        String priceLink = _appCtx.getProductConfig().getPriceLink();
        if(priceLink == null || priceLink.isEmpty())
            return;

        nHttpAPI.restGet(priceLink, new IListener2<b00li.tv.Error, JSONObject>() {
            @Override
            public void onListen(b00li.tv.Error error, JSONObject json) {
                // On error the previous _vipInfo and display are kept unchanged.
                if(error != null) {
                    return;
                }
                VIPInfo vi = new VIPInfo();
                vi.parse(json);
                // The field is replaced only after parsing, so readers see either the old object
                // or a fully parsed new one.
                _vipInfo = vi;
                _updateVIPInfo();
            }
        });
    }

    /**
     * Loads the image into the promotion view, decoded at the container width and promotion
     * height. It returns early when there is no URL, no bound view, or the fragment is not on an
     * activity.
     */
    public void setPromotionImage(String imageUrl) {
        if(imageUrl == null)
            return;
        if(iv_promotion == null || !isOnActivity())
            return;
        int w = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_container_width);
        int h = getResources().getDimensionPixelSize(R.dimen.fragment_purchase_promotion_activity_height);
        ImageSize targetSize = new ImageSize(w, h);
        ImageLoader.getInstance().displayImage(imageUrl, iv_promotion, targetSize);
    }
    private void _updateVIPInfo() {
        // The list is refreshed and shown only when it already reports items; otherwise its
        // visibility is left as it was.
        if (glv_prices != null && glv_prices.items() != 0) {
            glv_prices.notifyDataChange();
            glv_prices.setVisibility(View.VISIBLE);
        }

        _updateButtonsByProductConfig();

        // A local copy of the field is read once, so the rest of the method works on one
        // consistent object even if a fetch replaces the field meanwhile.
        VIPInfo _vipInfo = this._vipInfo;
        if (_vipInfo == null) {
            // Without price data the notice is cleared, since both notice messages come from that
            // data.
            tv_notice.setText("");
            return;
        }

        String discount_image = _vipInfo.getDiscountPoster();
        if(discount_image != null && !discount_image.isEmpty()) {
            setPromotionImage(discount_image);
        }

        // Trial is the default, so with no account or no current product the trial message is
        // shown.
        boolean trial = true;
        TVUMLicense.ProductInfo productInfo = null;
        TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();
        if(accountInfo != null) {
            productInfo = accountInfo.getCurrentProduct();
            if(productInfo != null) {
                trial = productInfo.trial;
            }
        }

        if(trial) {
            String msg = _vipInfo.getTrialMsg().text();
            tv_notice.setText(msg);
        } else {
        	String vipmsg = _vipInfo.getVIPMsg().text();
            Calendar expCal = Calendar.getInstance();
            // The offset is in seconds and SimpleTimeZone takes milliseconds; expireTime is
            // likewise in seconds, hence the * 1000L, whose long type stops the multiplication
            // from overflowing int.
            expCal.setTimeZone(new SimpleTimeZone(_appCtx.getTimeZoneOffset() * 1000, ""));
            expCal.setTimeInMillis(productInfo.expireTime * 1000L);

            int y = expCal.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to show January as 1.
            int M = expCal.get(Calendar.MONTH) + 1;
            int d = expCal.get(Calendar.DAY_OF_MONTH);
            int h = expCal.get(Calendar.HOUR_OF_DAY);
            int m = expCal.get(Calendar.MINUTE);
            int s = expCal.get(Calendar.SECOND);
            // Builds " yyyy.MM.dd HH:mm:ss" with a leading space, passing each field to toTextN
            // with a width of 4 for the year and 2 for the others, and substitutes it for
            // $expireAt.
            String ds = " ";
            ds += ViewUtil.toTextN(y, 4);
            ds += ".";
            ds += ViewUtil.toTextN(M, 2);
            ds += ".";
            ds += ViewUtil.toTextN(d, 2);
            ds += " ";
            ds += ViewUtil.toTextN(h, 2);
            ds += ":";
            ds += ViewUtil.toTextN(m, 2);
            ds += ":";
            ds += ViewUtil.toTextN(s, 2);

            vipmsg = vipmsg.replace("$expireAt", ds);
            tv_notice.setText(vipmsg);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both listeners are removed before super.onDestroy, and each id is reset to -1 so a later
        // onCreate on this instance registers afresh.
        if(_licenseChangeId != -1) {
            _appCtx.license().removeLicenseUpdateListener(_licenseChangeId);
            _licenseChangeId = -1;
        }

        if(_lanChangedId != -1) {
            _appCtx.settings().removeUpdateListener(_lanChangedId);
            _lanChangedId = -1;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void _updateLicense() {

    }
}
