/*
 * Turns a session's Vout1 samples into uroflow figures and sends them to the page. processDevCAlgo
 * parses the CSV rows and maps each voltage to flow through flowFromVolt. It then smooths the flow
 * with a centred moving average, integrates volume and finds the flowing stretch and its peak. A
 * summary and a per-sample table follow, which updateWeirResult escapes and runs as
 * showFlowResult. setAppWebViewClient must be called before any result is sent, since the WebView
 * is reached through it.
 */
package com.norvabex.android.iuflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a session's samples into the flow result and hands it to the page.
 * The sensor is a V-notch weir: its output Vout1 rises with the liquid level above the notch, and the
 * flow through the notch is FLOW_CONSTANT * (Vout1 - ZERO_LEVEL_VOLT)^WEIR_EXPONENT above the zero level.
 */
public class UroManager {

    public static final double ZERO_LEVEL_VOLT = 0.5;
    public static final double FLOW_CONSTANT = 20.0;
    public static final double WEIR_EXPONENT = 2.5;
    public static final double SAMPLE_PERIOD = 0.1;
    /** Smoothed flow above this (ml/s) counts as flowing. */
    public static final double FLOW_THRESHOLD = 0.5;
    /** Samples in the centred moving average of the smoothed flow. */
    public static final int SMOOTHING_WINDOW = 5;

    /**
     * Static value passed unchanged as the second argument of showFlowResult.
     */
    public static Long currentDevCRecordTime = 0L;

    private final MainActivity mainActivity;
    private AppWebViewClient appWebViewClient;

    public UroManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAppWebViewClient(AppWebViewClient appWebViewClient) {
        this.appWebViewClient = appWebViewClient;
    }

    public static double flowFromVolt(double vout1) {
        // 1.5 V gives 20 * 1.0^2.5 = 20 ml/s; 0.5 V or below gives 0.
        return vout1 > ZERO_LEVEL_VOLT ? FLOW_CONSTANT * Math.pow(vout1 - ZERO_LEVEL_VOLT, WEIR_EXPONENT) : 0;
    }

    /**
     * @param csv rows of "time (s),Vout1 (V)"
     */
    public void processDevCAlgo(String csv) {
        List<Double> volts = new ArrayList<>();
        // Rows with fewer than two cells, such as an empty row, are skipped. Any other row must
        // hold a number in its second cell, or parseDouble throws.
        for (String row : csv.split("\n")) {
            String[] cells = row.trim().split(",");
            if (cells.length >= 2) {
                volts.add(Double.parseDouble(cells[1]));
            }
        }
        int n = volts.size();
        double[] flow = new double[n];
        for (int i = 0; i < n; i++) {
            flow[i] = flowFromVolt(volts.get(i));
        }
        double[] smoothed = new double[n];
        double[] volume = new double[n];
        int first = -1, last = -1, qmaxIndex = 0, flowSamples = 0;
        for (int i = 0; i < n; i++) {
            // SMOOTHING_WINDOW / 2 = 2 samples on each side, cut at the ends and divided by the
            // actual count, so sample 0 averages flow[0..2] over 3.
            int from = Math.max(0, i - SMOOTHING_WINDOW / 2), to = Math.min(n - 1, i + SMOOTHING_WINDOW / 2);
            for (int k = from; k <= to; k++) {
                smoothed[i] += flow[k] / (to - from + 1);
            }
            // Volume adds raw, not smoothed, flow times 0.1 s, so 20 ml/s held for 10 samples adds
            // 20 ml.
            volume[i] = (i > 0 ? volume[i - 1] : 0) + flow[i] * SAMPLE_PERIOD;
            // flowSamples counts each sample above the threshold, while first and last mark the
            // outer bounds of the flow, gaps included.
            if (smoothed[i] > FLOW_THRESHOLD) {
                flowSamples++;
                last = i;
                if (first < 0) {
                    first = i;
                }
            }
            // Strict > keeps the earliest of equal peaks.
            if (smoothed[i] > smoothed[qmaxIndex]) {
                qmaxIndex = i;
            }
        }
        double totalVolume = n > 0 ? volume[n - 1] : 0;
        double flowTime = flowSamples * SAMPLE_PERIOD;
        // With flow at samples 10..19 and 30..39, urine time is 3.0 s and flow time 2.0 s.
        double urineTime = first < 0 ? 0 : (last - first + 1) * SAMPLE_PERIOD;
        // The whole volume, including flow below the threshold, is divided by flow time only.
        double avgFlow = flowTime > 0 ? totalVolume / flowTime : 0;
        double tQmax = first < 0 ? 0 : (qmaxIndex - first) * SAMPLE_PERIOD;
        double qmax = n > 0 ? smoothed[qmaxIndex] : 0;

        // Rows are separated by tab, newline and return; updateWeirResult turns these into escape
        // sequences.
        StringBuilder result = new StringBuilder("Qmax,avg flow,urine time,flow time,tQmax,Volume\t\n\r");
        result.append(String.format(Locale.US, "%.2f,%.2f,%.1f,%.1f,%.1f,%.1f\t\n\r", qmax, avgFlow, urineTime, flowTime, tQmax, totalVolume));
        result.append("Time (s),Volume (ml),Smoothed Flow (ml/s),Vout1[V]");
        for (int i = 0; i < n; i++) {
            result.append(String.format(Locale.US, "\t\n\r%.1f,%.2f,%.2f,%.3f", i * SAMPLE_PERIOD, volume[i], smoothed[i], volts.get(i)));
        }
        updateWeirResult(result.toString());
    }

    public void updateWeirResult(String result) {
        // Backslashes are escaped first, then quotes, and tab, newline and return become escape
        // sequences, so the whole result fits one single-quoted JavaScript literal.
        String jsText = result.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
        mainActivity.runOnUiThread(() -> appWebViewClient.webView.loadUrl(
                "javascript:showFlowResult('" + jsText + "'," + currentDevCRecordTime + ")"));
    }
}
