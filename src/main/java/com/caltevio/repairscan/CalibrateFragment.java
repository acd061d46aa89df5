package com.caltevio.repairscan;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dialogs.CalibratedDialog;
import dialogs.FinalDialog;
import dialogs.ScanResultDialog;

/**
 * Scan screen. A click runs a 120-step indicator scan. If the device is not yet calibrated,
 * confirming the result runs a 13-step fix over randomly chosen indicators. The fix then records
 * the calibration with Parse and offers an interstitial before the final dialog.
 */
public class CalibrateFragment extends Fragment implements View.OnClickListener {
    /**
     * Loaded from preferences in onCreateView; nothing in this class writes it back.
     */
    public static boolean repaired;
    /**
     * Resuming ends two paused flows. The ad listener only sets adShown, so the final dialog and
     * indicator reset wait for the next resume, when the fragment manager can show a dialog.
     */
    @Override
    public void onResume() {
        // the interstitial reported back, so finish with the final dialog
        if (adShown) {
            finalDialog = new FinalDialog();
            finalDialog.setCancelable(false);
            finalDialog.show(getFragmentManager(), "dialogue finale");
            for (ImageView imgV : indicators) {
                imgV.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.neutral));
            }
            adShown = false;
        }
        // a scan that the screen left part-way goes on from where it stopped
        if (scanPaused) {
            scanPaused = false;
            // currentIndex was not advanced when the chain paused, so the indicator that was
            // playing is checked again.
            animateCalibration();
        }
        super.onResume();
    }

    private Button calibrateButton;
    private LinearLayout counterLayout;
    private LinearLayout firstLayout;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private ImageView indicator4;
    private ImageView indicator5;
    private ImageView indicator6;
    private ImageView indicator7;
    private ImageView indicator8;
    private ImageView indicator9;
    private ImageView indicator10;
    private ImageView indicator11;
    private ImageView indicator12;
    private ImageView indicator13;
    private ImageView indicator14;
    private ImageView indicator15;
    private ImageView indicator16;
    private ImageView indicator17;
    private ImageView indicator18;
    private ImageView indicator19;
    private ImageView indicator20;
    private ImageView indicator21;
    private ImageView indicator22;
    private ImageView indicator23;
    private ImageView indicator24;
    private ImageView indicator25;
    private ImageView indicator26;
    private ImageView indicator27;
    private ImageView indicator28;
    private ImageView indicator29;
    private ImageView indicator30;
    private ImageView indicator31;
    private ImageView indicator32;
    private ImageView indicator33;
    private ImageView indicator34;
    private ImageView indicator35;
    private ImageView indicator36;
    private ImageView indicator37;
    private ImageView indicator38;
    private ImageView indicator39;
    private ImageView indicator40;
    private ImageView indicator41;
    private ImageView indicator42;
    private ImageView indicator43;
    private ImageView indicator44;
    private ImageView indicator45;
    private ImageView indicator46;
    private ImageView indicator47;
    private ImageView indicator48;
    private ImageView indicator49;
    private ImageView indicator50;
    private ImageView indicator51;
    private ImageView indicator52;
    private ImageView indicator53;
    private ImageView indicator54;
    private ImageView indicator55;
    private ImageView indicator56;
    private ImageView indicator57;
    private ImageView indicator58;
    private ImageView indicator59;
    private ImageView indicator60;
    private ImageView indicator61;
    private ImageView indicator62;
    private ImageView indicator63;
    private ImageView indicator64;
    private ImageView indicator65;
    private ImageView indicator66;
    private ImageView indicator67;
    private ImageView indicator68;
    private ImageView indicator69;
    private ImageView indicator70;
    private ImageView indicator71;
    private ImageView indicator72;
    private ImageView indicator73;
    private ImageView indicator74;
    private ImageView indicator75;
    private ImageView indicator76;
    private ImageView indicator77;
    private ImageView indicator78;
    private ImageView indicator79;
    private ImageView indicator80;
    private ImageView indicator81;
    private ImageView indicator82;
    private ImageView indicator83;
    private ImageView indicator84;
    private ImageView indicator85;
    private ImageView indicator86;
    private ImageView indicator87;
    private ImageView indicator88;
    private ImageView indicator89;
    private ImageView indicator90;
    private ImageView indicator91;
    private ImageView indicator92;
    private ImageView indicator93;
    private ImageView indicator94;
    private ImageView indicator95;
    private ImageView indicator96;
    private ImageView indicator97;
    private ImageView indicator98;
    private ImageView indicator99;
    private ImageView indicator100;
    private ImageView indicator101;
    private ImageView indicator102;
    private ImageView indicator103;
    private ImageView indicator104;
    private ImageView indicator105;
    private ImageView indicator106;
    private ImageView indicator107;
    private ImageView indicator108;
    private ImageView indicator109;
    private ImageView indicator110;
    private ImageView indicator111;
    private ImageView indicator112;
    private ImageView indicator113;
    private ImageView indicator114;
    private ImageView indicator115;
    private ImageView indicator116;
    private ImageView indicator117;
    private ImageView indicator118;
    private ImageView indicator119;
    private ImageView indicator120;
    /**
     * Dialog fields are only assigned when shown; a later scan replaces them.
     */
    private ScanResultDialog dialog = null;
    private FinalDialog finalDialog = null;
    private CalibratedDialog calibratedDialog = null;
    /**
     * Stops the scan chain once all 120 indicators are done; onClick clears it before each run.
     */
    public boolean finished;
    /**
     * Set before the Parse query starts, so the fix chain stops right after its 13th step even
     * though the query is still running.
     */
    public boolean fixFinished;
    public List<ImageView> indicators = new ArrayList<ImageView>();
    public int currentIndex = 0;
    /**
     * Percentage of indicators checked, e.g. 60 of 120 gives 50.0.
     */
    public double progress = 0;
    /**
     * These starting values are always replaced by random picks in onCreateView before any scan
     * can run.
     */
    private int fixSlot1 = 2;
    private int fixSlot2 = 2;
    private int fixSlot3 = 2;
    private int fixSlot4 = 2;
    private int fixSlot5 = 2;
    private int fixSlot6 = 27;
    private int fixSlot7 = 27;
    private int fixSlot8 = 27;
    private int fixSlot9 = 27;
    private int fixSlot10 = 27;
    private int fixSlot11 = 27;
    private int fixSlot12 = 27;
    private int fixSlot13 = 27;
    /**
     * Position in fixOrder; the fix is done after 13 steps, when it passes 12.
     */
    private int fixIndex = 0;
    /**
     * Indicator indices in the order the fix visits them, rebuilt from fixSlot1 to fixSlot13 with
     * each view.
     */
    private List<Integer> fixOrder = new ArrayList<Integer>();
    private boolean calibrated = false;
    private boolean calibrationStarted = false;
    public boolean adShown = false;
    /**
     * Guards the button: true from the click until the scan or fix finishes, is declined, or the
     * Parse query returns. This keeps two animation chains from running on the same indices.
     */
    public boolean busy = false;
    /**
     * Set when an animation ends while the fragment is not resumed; onResume restarts the chain
     * from currentIndex.
     */
    private boolean scanPaused = false;
    private SharedPreferences prefs;
    /**
     * Created on each click, so it is non-null by the time showLastStepDialog can be reached
     * through the fix.
     */
    InterstitialAd interstitialAd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.save_layout, container, false);
        calibrateButton = (Button) view.findViewById(R.id.buttonCalibrate);
        calibrateButton.setOnClickListener(this);
        counterLayout = (LinearLayout) view.findViewById(R.id.counterlayout);
        firstLayout = (LinearLayout) view.findViewById(R.id.firstlayout);
        indicator1 = (ImageView) view.findViewById(R.id.i1);
        indicator2 = (ImageView) view.findViewById(R.id.i2);
        indicator3 = (ImageView) view.findViewById(R.id.i3);
        indicator4 = (ImageView) view.findViewById(R.id.i4);
        indicator5 = (ImageView) view.findViewById(R.id.i5);
        indicator6 = (ImageView) view.findViewById(R.id.i6);
        indicator7 = (ImageView) view.findViewById(R.id.i7);
        indicator8 = (ImageView) view.findViewById(R.id.i8);
        indicator9 = (ImageView) view.findViewById(R.id.i9);
        indicator10 = (ImageView) view.findViewById(R.id.i10);
        indicator11 = (ImageView) view.findViewById(R.id.i11);
        indicator12 = (ImageView) view.findViewById(R.id.i12);
        indicator13 = (ImageView) view.findViewById(R.id.i13);
        indicator14 = (ImageView) view.findViewById(R.id.i14);
        indicator15 = (ImageView) view.findViewById(R.id.i15);
        indicator16 = (ImageView) view.findViewById(R.id.i16);
        indicator17 = (ImageView) view.findViewById(R.id.i17);
        indicator18 = (ImageView) view.findViewById(R.id.i18);
        indicator19 = (ImageView) view.findViewById(R.id.i19);
        indicator20 = (ImageView) view.findViewById(R.id.i20);
        indicator21 = (ImageView) view.findViewById(R.id.i21);
        indicator22 = (ImageView) view.findViewById(R.id.i22);
        indicator23 = (ImageView) view.findViewById(R.id.i23);
        indicator24 = (ImageView) view.findViewById(R.id.i24);
        indicator25 = (ImageView) view.findViewById(R.id.i25);
        indicator26 = (ImageView) view.findViewById(R.id.i26);
        indicator27 = (ImageView) view.findViewById(R.id.i27);
        indicator28 = (ImageView) view.findViewById(R.id.i28);
        indicator29 = (ImageView) view.findViewById(R.id.i29);
        indicator30 = (ImageView) view.findViewById(R.id.i30);
        indicator31 = (ImageView) view.findViewById(R.id.i31);
        indicator32 = (ImageView) view.findViewById(R.id.i32);
        indicator33 = (ImageView) view.findViewById(R.id.i33);
        indicator34 = (ImageView) view.findViewById(R.id.i34);
        indicator35 = (ImageView) view.findViewById(R.id.i35);
        indicator36 = (ImageView) view.findViewById(R.id.i36);
        indicator37 = (ImageView) view.findViewById(R.id.i37);
        indicator38 = (ImageView) view.findViewById(R.id.i38);
        indicator39 = (ImageView) view.findViewById(R.id.i39);
        indicator40 = (ImageView) view.findViewById(R.id.i40);
        indicator41 = (ImageView) view.findViewById(R.id.i41);
        indicator42 = (ImageView) view.findViewById(R.id.i42);
        indicator43 = (ImageView) view.findViewById(R.id.i43);
        indicator44 = (ImageView) view.findViewById(R.id.i44);
        indicator45 = (ImageView) view.findViewById(R.id.i45);
        indicator46 = (ImageView) view.findViewById(R.id.i46);
        indicator47 = (ImageView) view.findViewById(R.id.i47);
        indicator48 = (ImageView) view.findViewById(R.id.i48);
        indicator49 = (ImageView) view.findViewById(R.id.i49);
        indicator50 = (ImageView) view.findViewById(R.id.i50);
        indicator51 = (ImageView) view.findViewById(R.id.i51);
        indicator52 = (ImageView) view.findViewById(R.id.i52);
        indicator53 = (ImageView) view.findViewById(R.id.i53);
        indicator54 = (ImageView) view.findViewById(R.id.i54);
        indicator55 = (ImageView) view.findViewById(R.id.i55);
        indicator56 = (ImageView) view.findViewById(R.id.i56);
        indicator57 = (ImageView) view.findViewById(R.id.i57);
        indicator58 = (ImageView) view.findViewById(R.id.i58);
        indicator59 = (ImageView) view.findViewById(R.id.i59);
        indicator60 = (ImageView) view.findViewById(R.id.i60);
        indicator61 = (ImageView) view.findViewById(R.id.i61);
        indicator62 = (ImageView) view.findViewById(R.id.i62);
        indicator63 = (ImageView) view.findViewById(R.id.i63);
        indicator64 = (ImageView) view.findViewById(R.id.i64);
        indicator65 = (ImageView) view.findViewById(R.id.i65);
        indicator66 = (ImageView) view.findViewById(R.id.i66);
        indicator67 = (ImageView) view.findViewById(R.id.i67);
        indicator68 = (ImageView) view.findViewById(R.id.i68);
        indicator69 = (ImageView) view.findViewById(R.id.i69);
        indicator70 = (ImageView) view.findViewById(R.id.i70);
        indicator71 = (ImageView) view.findViewById(R.id.i71);
        indicator72 = (ImageView) view.findViewById(R.id.i72);
        indicator73 = (ImageView) view.findViewById(R.id.i73);
        indicator74 = (ImageView) view.findViewById(R.id.i74);
        indicator75 = (ImageView) view.findViewById(R.id.i75);
        indicator76 = (ImageView) view.findViewById(R.id.i76);
        indicator77 = (ImageView) view.findViewById(R.id.i77);
        indicator78 = (ImageView) view.findViewById(R.id.i78);
        indicator79 = (ImageView) view.findViewById(R.id.i79);
        indicator80 = (ImageView) view.findViewById(R.id.i80);
        indicator81 = (ImageView) view.findViewById(R.id.i81);
        indicator82 = (ImageView) view.findViewById(R.id.i82);
        indicator83 = (ImageView) view.findViewById(R.id.i83);
        indicator84 = (ImageView) view.findViewById(R.id.i84);
        indicator85 = (ImageView) view.findViewById(R.id.i85);
        indicator86 = (ImageView) view.findViewById(R.id.i86);
        indicator87 = (ImageView) view.findViewById(R.id.i87);
        indicator88 = (ImageView) view.findViewById(R.id.i88);
        indicator89 = (ImageView) view.findViewById(R.id.i89);
        indicator90 = (ImageView) view.findViewById(R.id.i90);
        indicator91 = (ImageView) view.findViewById(R.id.i91);
        indicator92 = (ImageView) view.findViewById(R.id.i92);
        indicator93 = (ImageView) view.findViewById(R.id.i93);
        indicator94 = (ImageView) view.findViewById(R.id.i94);
        indicator95 = (ImageView) view.findViewById(R.id.i95);
        indicator96 = (ImageView) view.findViewById(R.id.i96);
        indicator97 = (ImageView) view.findViewById(R.id.i97);
        indicator98 = (ImageView) view.findViewById(R.id.i98);
        indicator99 = (ImageView) view.findViewById(R.id.i99);
        indicator100 = (ImageView) view.findViewById(R.id.i100);
        indicator101 = (ImageView) view.findViewById(R.id.i101);
        indicator102 = (ImageView) view.findViewById(R.id.i102);
        indicator103 = (ImageView) view.findViewById(R.id.i103);
        indicator104 = (ImageView) view.findViewById(R.id.i104);
        indicator105 = (ImageView) view.findViewById(R.id.i105);
        indicator106 = (ImageView) view.findViewById(R.id.i106);
        indicator107 = (ImageView) view.findViewById(R.id.i107);
        indicator108 = (ImageView) view.findViewById(R.id.i108);
        indicator109 = (ImageView) view.findViewById(R.id.i109);
        indicator110 = (ImageView) view.findViewById(R.id.i110);
        indicator111 = (ImageView) view.findViewById(R.id.i111);
        indicator112 = (ImageView) view.findViewById(R.id.i112);
        indicator113 = (ImageView) view.findViewById(R.id.i113);
        indicator114 = (ImageView) view.findViewById(R.id.i114);
        indicator115 = (ImageView) view.findViewById(R.id.i115);
        indicator116 = (ImageView) view.findViewById(R.id.i116);
        indicator117 = (ImageView) view.findViewById(R.id.i117);
        indicator118 = (ImageView) view.findViewById(R.id.i118);
        indicator119 = (ImageView) view.findViewById(R.id.i119);
        indicator120 = (ImageView) view.findViewById(R.id.i120);
        // The list outlives the view, so it is emptied first. Otherwise a recreated view would
        // append 120 more entries and progress would be divided by the wrong size.
        indicators.clear();
        // Order here is scan order: index 0 is i1 and index 119 is i120. animateCalibration's ">
        // 119" end test relies on exactly 120 entries.
        indicators.add(indicator1);
        indicators.add(indicator2);
        indicators.add(indicator3);
        indicators.add(indicator4);
        indicators.add(indicator5);
        indicators.add(indicator6);
        indicators.add(indicator7);
        indicators.add(indicator8);
        indicators.add(indicator9);
        indicators.add(indicator10);
        indicators.add(indicator11);
        indicators.add(indicator12);
        indicators.add(indicator13);
        indicators.add(indicator14);
        indicators.add(indicator15);
        indicators.add(indicator16);
        indicators.add(indicator17);
        indicators.add(indicator18);
        indicators.add(indicator19);
        indicators.add(indicator20);
        indicators.add(indicator21);
        indicators.add(indicator22);
        indicators.add(indicator23);
        indicators.add(indicator24);
        indicators.add(indicator25);
        indicators.add(indicator26);
        indicators.add(indicator27);
        indicators.add(indicator28);
        indicators.add(indicator29);
        indicators.add(indicator30);
        indicators.add(indicator31);
        indicators.add(indicator32);
        indicators.add(indicator33);
        indicators.add(indicator34);
        indicators.add(indicator35);
        indicators.add(indicator36);
        indicators.add(indicator37);
        indicators.add(indicator38);
        indicators.add(indicator39);
        indicators.add(indicator40);
        indicators.add(indicator41);
        indicators.add(indicator42);
        indicators.add(indicator43);
        indicators.add(indicator44);
        indicators.add(indicator45);
        indicators.add(indicator46);
        indicators.add(indicator47);
        indicators.add(indicator48);
        indicators.add(indicator49);
        indicators.add(indicator50);
        indicators.add(indicator51);
        indicators.add(indicator52);
        indicators.add(indicator53);
        indicators.add(indicator54);
        indicators.add(indicator55);
        indicators.add(indicator56);
        indicators.add(indicator57);
        indicators.add(indicator58);
        indicators.add(indicator59);
        indicators.add(indicator60);
        indicators.add(indicator61);
        indicators.add(indicator62);
        indicators.add(indicator63);
        indicators.add(indicator64);
        indicators.add(indicator65);
        indicators.add(indicator66);
        indicators.add(indicator67);
        indicators.add(indicator68);
        indicators.add(indicator69);
        indicators.add(indicator70);
        indicators.add(indicator71);
        indicators.add(indicator72);
        indicators.add(indicator73);
        indicators.add(indicator74);
        indicators.add(indicator75);
        indicators.add(indicator76);
        indicators.add(indicator77);
        indicators.add(indicator78);
        indicators.add(indicator79);
        indicators.add(indicator80);
        indicators.add(indicator81);
        indicators.add(indicator82);
        indicators.add(indicator83);
        indicators.add(indicator84);
        indicators.add(indicator85);
        indicators.add(indicator86);
        indicators.add(indicator87);
        indicators.add(indicator88);
        indicators.add(indicator89);
        indicators.add(indicator90);
        indicators.add(indicator91);
        indicators.add(indicator92);
        indicators.add(indicator93);
        indicators.add(indicator94);
        indicators.add(indicator95);
        indicators.add(indicator96);
        indicators.add(indicator97);
        indicators.add(indicator98);
        indicators.add(indicator99);
        indicators.add(indicator100);
        indicators.add(indicator101);
        indicators.add(indicator102);
        indicators.add(indicator103);
        indicators.add(indicator104);
        indicators.add(indicator105);
        indicators.add(indicator106);
        indicators.add(indicator107);
        indicators.add(indicator108);
        indicators.add(indicator109);
        indicators.add(indicator110);
        indicators.add(indicator111);
        indicators.add(indicator112);
        indicators.add(indicator113);
        indicators.add(indicator114);
        indicators.add(indicator115);
        indicators.add(indicator116);
        indicators.add(indicator117);
        indicators.add(indicator118);
        indicators.add(indicator119);
        indicators.add(indicator120);

        prefs = getContext().getSharedPreferences("com.batterypro.batteryrepairlife", Context.MODE_PRIVATE);
        repaired = prefs.getBoolean("key3", false);
        calibrationStarted = prefs.getBoolean("key2", false);
        // The in-memory flag, not a preference, decides whether a scan reports problems or shows
        // everything healthy.
        calibrated = App.calibrated;

        // Each pick is 1 to 118 inclusive, so the first and last indicators are never marked.
        // Picks are independent and may repeat. A repeat leaves fewer distinct marked indicators,
        // and the fix then revisits the same index.
        fixSlot1 = randomInt(1, 118);
        fixSlot2 = randomInt(1, 118);
        fixSlot3 = randomInt(1, 118);
        fixSlot4 = randomInt(1, 118);
        fixSlot5 = randomInt(1, 118);
        fixSlot6 = randomInt(1, 118);
        fixSlot7 = randomInt(1, 118);
        fixSlot8 = randomInt(1, 118);
        fixSlot9 = randomInt(1, 118);
        fixSlot10 = randomInt(1, 118);
        fixSlot11 = randomInt(1, 118);
        fixSlot12 = randomInt(1, 118);
        fixSlot13 = randomInt(1, 118);
        // Cleared because the list is a field and onCreateView runs again whenever the view is
        // recreated.
        fixOrder.clear();
        fixOrder.add(fixSlot1);
        fixOrder.add(fixSlot2);
        fixOrder.add(fixSlot3);
        fixOrder.add(fixSlot4);
        fixOrder.add(fixSlot5);
        fixOrder.add(fixSlot6);
        fixOrder.add(fixSlot7);
        fixOrder.add(fixSlot8);
        fixOrder.add(fixSlot9);
        fixOrder.add(fixSlot10);
        fixOrder.add(fixSlot11);
        fixOrder.add(fixSlot12);
        fixOrder.add(fixSlot13);

        // Restores the counter layout if a scan was started in an earlier session, since
        // calibrationStarted is persisted.
        updateLayoutVisibility();

        return view;
    }

    /**
     * Inclusive on both ends: randomInt(1, 118) is nextInt(118) + 1, giving 1 to 118.
     */
    public int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Final prompt after a successful fix. OK shows the interstitial, and closing the ad leads to
     * the final dialog in onResume.
     */
    void showLastStepDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.info);
        alert.setMessage(R.string.txtlaststep);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                interstitialAd.show();
            }
        });
        // No listener, so Cancel only closes the prompt without showing the ad.
        alert.setNegativeButton("Cancel",
                null);
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // Must come after show(): getButton returns the button only once the dialog has been
        // created. Cancel stays disabled for 20 000 ms (20 s).
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        // A no-argument Handler posts to the calling thread's looper, here the main thread, where
        // the button may be touched.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        }, 20000);
    }

    /**
     * Animates one indicator for 80 ms and then calls itself from onAnimationEnd for the next one.
     * 120 steps take about 9.6 s. The chain stops on finished, or pauses while the fragment is not
     * resumed.
     */
    void animateCalibration() {
        YoYo.with(Techniques.BounceIn)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        indicators.get(currentIndex).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checking_icon));

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Stops before touching views or dialogs while paused or stopped. The
                        // index is kept so onResume can replay the same step.
                        if (!isResumed()) {
                            scanPaused = true;
                            return;
                        }
                        // Only an uncalibrated device gets marked indicators; after calibration
                        // every step shows healthy.
                        if (!calibrated) {
                            // the first five slots show as inactive, the other eight as low
                            if (currentIndex == fixSlot1 || currentIndex == fixSlot2 || currentIndex == fixSlot3 || currentIndex == fixSlot4 || currentIndex == fixSlot5) {
                                indicators.get(currentIndex).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.inactive));

                            } else if (currentIndex == fixSlot6 || currentIndex == fixSlot7 || currentIndex == fixSlot8 || currentIndex == fixSlot9 || currentIndex == fixSlot10 || currentIndex == fixSlot11 || currentIndex == fixSlot12 || currentIndex == fixSlot13) {
                                indicators.get(currentIndex).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.low_icon));
                            } else {
                                indicators.get(currentIndex).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.healthy_icon));
                            }
                        } else {
                            indicators.get(currentIndex).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.healthy_icon));
                        }
                        currentIndex++;
                        // Cast to double before dividing; integer division would give 0 until the
                        // last step. The (int) cast below truncates, e.g. 1/120 shows 0%.
                        progress = (double) currentIndex / indicators.size() * 100;
                        calibrateButton.setText("[" + (int) progress + "%]");
                        // Passes 119 after the 120th indicator, the last valid index;
                        // indicators.get would throw at 120.
                        if (currentIndex > 119) {
                            finished = true;
                            if (!calibrated) {
                                dialog = new ScanResultDialog();
                                dialog.setCancelable(false);
                                dialog.show(getFragmentManager(), "dialogue");
                                // Confirming runs the fix; declining clears the indicators and
                                // frees the button.
                                dialog.setCallback(new Callback() {
                                    @Override
                                    public void onConfirm() {
                                        animateFix();
                                    }
                                });
                                dialog.setListener(new Listener() {
                                    @Override
                                    public void onDecline() {
                                        resetIndicators();
                                    }
                                });
                            } else {
                                // An already calibrated device ends here without a fix. The
                                // indicators go back to neutral and the button is freed at once.
                                busy = false;
                                calibrateButton.setText(R.string.calibrate);
                                calibratedDialog = new CalibratedDialog();
                                calibratedDialog.setCancelable(false);
                                calibratedDialog.show(getFragmentManager(), "dialogue finale2");
                                for (ImageView imgV : indicators) {
                                    imgV.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.neutral));
                                }
                            }
                        }
                        // Without this check the chain would call get(120) past the end of the
                        // list.
                        if (!finished) {
                            animateCalibration();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .duration(80)
                .playOn(indicators.get(currentIndex));
    }

    /**
     * Clears every indicator and frees the button for another scan.
     */
    void resetIndicators() {
        for (ImageView imgV : indicators) {
            imgV.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.neutral));
        }
        busy = false;
        calibrateButton.setText(R.string.calibrate);
    }

    /**
     * Walks fixOrder one indicator per 100 ms, turning each marked index healthy. After the 13th
     * step it records the calibration with Parse. busy stays true until the query's callback.
     */
    public void animateFix() {
        calibrateButton.setText(R.string.fixing_problems);
        YoYo.with(Techniques.BounceIn)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        indicators.get(fixOrder.get(fixIndex)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checking_icon));
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fragment has been detached, so no drawable can be loaded. The chain
                        // stops here without advancing fixIndex.
                        if (getContext() == null) {
                            return;
                        }
                        indicators.get(fixOrder.get(fixIndex)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.healthy_icon));
                        fixIndex++;
                        // fixOrder holds 13 entries (indices 0 to 12), so the 13th step ends the
                        // fix.
                        if (fixIndex > 12) {
                            fixFinished = true;
                            // Set before the query so a scan during the query would show all
                            // healthy. The callback clears it again if nothing is recorded.
                            calibrated = true;
                            Log.d("score", "super" + App.deviceId);
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("SettingsApp");
                            query.whereEqualTo("deviceID", App.deviceId);
                            query.findInBackground(new FindCallback<ParseObject>() {
                                public void done(List<ParseObject> parseObjects, ParseException e) {
                                    // Success needs both no error and at least one row for this
                                    // device id; only the first matching row is updated.
                                    if (e == null) {
                                        if (parseObjects.size() != 0) {
                                            parseObjects.get(0).put("isCalibrate", true);
                                            parseObjects.get(0).saveInBackground();
                                            // The callback can arrive after detach, when the
                                            // dialog builder has no context.
                                            if (getContext() != null) {
                                                showLastStepDialog();
                                            }
                                            busy = false;
                                            calibrateButton.setText(R.string.calibrate);
                                            // Returns so the reset below, meant for failure and no
                                            // match, is skipped.
                                            return;
                                        }
                                    } else {
                                        Log.d("score", "Error: " + e.getMessage());
                                    }
                                    // nothing was recorded, so the scan and the fix can be run again
                                    calibrated = false;
                                    fixIndex = 0;
                                    fixFinished = false;
                                    busy = false;
                                    calibrateButton.setText(R.string.calibrate);
                                }
                            });
                        }
                        // Reads fixFinished after it may have been set above, so the 13th step
                        // does not schedule a 14th; fixOrder.get(13) would throw.
                        if (!fixFinished) {
                            animateFix();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .duration(100)
                .playOn(indicators.get(fixOrder.get(fixIndex)));
    }

    /**
     * INVISIBLE rather than GONE keeps both layouts' space reserved, so switching does not shift
     * the screen.
     */
    void updateLayoutVisibility() {
        if (!calibrationStarted) {
            firstLayout.setVisibility(View.VISIBLE);
            counterLayout.setVisibility(View.INVISIBLE);
        } else {
            firstLayout.setVisibility(View.INVISIBLE);
            counterLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        // To be able to check whether the button was clicked, we'll
        // look at the resource id of the button.
        switch (view.getId()) {
            case R.id.buttonCalibrate:
                // A second click while a scan or fix is running is ignored.
                if (!busy) {
                    busy = true;
                    // The ad is requested at the start of the scan so it can load while the scan
                    // and fix run. showLastStepDialog shows it later.
                    interstitialAd = new InterstitialAd(getContext());
                    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            adShown = true;
                        }
                    });
                    interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());

                    calibrationStarted = true;
                    // Persisted so a recreated view starts on the counter layout (see
                    // updateLayoutVisibility).
                    prefs.edit().putBoolean("key2", calibrationStarted).apply();
                    firstLayout.setVisibility(View.INVISIBLE);
                    counterLayout.setVisibility(View.VISIBLE);
                    // Both must be reset before starting. finished left true from a previous scan
                    // would stop the chain after one step, and a stale currentIndex would start
                    // past the end.
                    currentIndex = 0;
                    finished = false;

                    // animate visual element
                    animateCalibration();
                }
                break;
        }
    }
}
