/*
 * Checks TFLiteUtils.checkImageValidity on a blank 64×48 photo. An overlay with no model name is
 * expected to pass, and so is one naming roof_v2. Overlays naming model_1 or model_2 together with
 * an odometer panel are expected to be rejected.
 */
package com.draleren.ambassador.utils;

import android.graphics.Bitmap;

import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.datamodels.Overlay;
import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TFLiteUtilsTest extends AppTest {

    /**
     * Gson fills the Overlay from the JSON keys image_title, model_name and panels_v2, as the
     * Overlay class maps them.
     */
    private static Overlay overlay(String json) {
        return new Gson().fromJson(json, Overlay.class);
    }

    @Test
    public void panelWithoutAModelPassesAndOneWhoseModelCannotLoadIsRejected() {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertTrue(TFLiteUtils.checkImageValidity(photo, overlay("{\"image_title\":\"Odometer\"}"), app()));
        assertTrue(TFLiteUtils.checkImageValidity(photo,
                overlay("{\"image_title\":\"Roof\",\"model_name\":\"roof_v2\"}"), app()));

        // The model files are not in the assets: the detection and the classifier model both reject.
        String panels = ",\"panels_v2\":[{\"panel\":\"odometer\",\"threshold\":0.5}]}";
        // With panels appended, the overlay's JSON reads
        // {"image_title":"Odometer","model_name":"model_1","panels_v2":[{"panel":"odometer","threshold":0.5}]}.
        assertFalse(TFLiteUtils.checkImageValidity(photo,
                overlay("{\"image_title\":\"Odometer\",\"model_name\":\"model_1\"" + panels), app()));
        assertFalse(TFLiteUtils.checkImageValidity(photo,
                overlay("{\"image_title\":\"Odometer\",\"model_name\":\"model_2\"" + panels), app()));
    }
}
