/*
 * Decides whether a captured bitmap matches an overlay's expected panel by running an on-device
 * TensorFlow Lite model picked from the overlay's model name. checkImageValidity sends names
 * containing "model_1" to the object-detection path and names containing "model_2" to the
 * classifier path. Each path scales and normalizes the bitmap into a float tensor, runs the model,
 * and gathers a label-to-score map. It then passes that map, with the overlay's panel list, to a
 * matching calculate method. An IOException while loading or running a model yields false.
 */
package com.draleren.ambassador.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.draleren.ambassador.datamodels.Overlay;
import com.draleren.ambassador.ml.Classifier;
import com.draleren.ambassador.ml.Ssd320finalmetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class TFLiteUtils {

    private static final String TAG = "TFLiteUtils";

    public static Boolean checkImageValidity(Bitmap bitmap, Overlay panel, Context context) {
        Log.d(TAG, String.format("category to test: %s", panel.getImageTitle()));

        // Only names containing "model_" reach a local model; a null or other name accepts the
        // image without testing it.
        if (panel.getModelName() != null && panel.getModelName().contains("model_")) {
            return testPanelWithLocalModel(bitmap, panel, context);
        } else {
            return true;
        }
    }

    private static boolean testPanelWithLocalModel(Bitmap bitmap, Overlay panel, Context context) {
        if (panel.getModelName() == null) {
            return true;
        } else if (panel.getModelName().contains("model_1")) {
            return compareWithDetectionModel(bitmap, panel, context);
        } else if (panel.getModelName().contains("model_2")) {
            return compareWithClassifierModel(bitmap, panel, context);
        }

        return true;
    }

    private static boolean compareWithClassifierModel(Bitmap bitmap, Overlay panel, Context context) {
        try {

            // Mean 127.5 and stddev 127.5 map pixel values 0..255 onto -1..1, for example 0 to -1
            // and 255 to 1.
            ImageProcessor imageProcessor = new ImageProcessor.Builder().add(new NormalizeOp(127.5f, 127.5f)).build();
            // 224x224 matches the classifier's {1, 224, 224, 3} input, so the loaded buffer holds
            // exactly 224*224*3 floats.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 224, 224, true);
            TensorImage tImage = new TensorImage(DataType.FLOAT32);
            tImage.load(scaledBitmap);
            tImage = imageProcessor.process(tImage);
            ByteBuffer byteBuffer = tImage.getBuffer();

            Classifier model = Classifier.newInstance(context);
            // Creates inputs for reference.
            TensorBuffer inputFeature0 = TensorBuffer.createFixedSize(new int[]{1, 224, 224, 3}, DataType.FLOAT32);
            inputFeature0.loadBuffer(byteBuffer);

            Classifier.Outputs outputs = model.process(inputFeature0);
            TensorBuffer outputFeature0 = outputs.getOutputFeature0AsTensorBuffer();

            HashMap<String, Float> scoreHashMap = new HashMap<>();
            // Scores are labelled by position: output index i becomes the score for categories[i],
            // so this order must follow the model's output order.
            String[] categories = {"cabin", "engine", "odometer", "rc", "roof", "undercarriage", "vin"};
            List<Overlay.PanelsV2> initPanelsList = panel.getPanelsV2();

            for (int i = 0; i < outputFeature0.getFloatArray().length; i++) {
                scoreHashMap.put(categories[i], outputFeature0.getFloatArray()[i]);
            }

            // Releases model resources if no longer used.
            model.close();

            return calculateResultForClassifierModel(initPanelsList, scoreHashMap);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean compareWithDetectionModel(Bitmap bitmap, Overlay panel, Context context) {

        try {

            ImageProcessor imageProcessor = new ImageProcessor.Builder().add(new NormalizeOp(127.5f, 127.5f)).build();
            // The SSD model takes a 320x320 input, matching the {1, 320, 320, 3} tensor below.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 320, 320, true);
            TensorImage tImage = new TensorImage(DataType.FLOAT32);
            tImage.load(scaledBitmap);
            tImage = imageProcessor.process(tImage);
            ByteBuffer byteBuffer = tImage.getBuffer();

            Ssd320finalmetadata model = Ssd320finalmetadata.newInstance(context);

            // Creates inputs for reference.
            TensorBuffer inputFeature0 = TensorBuffer.createFixedSize(new int[]{1, 320, 320, 3}, DataType.FLOAT32);
            inputFeature0.loadBuffer(byteBuffer);

            // Runs model inference and gets result.
            Ssd320finalmetadata.Outputs outputs = model.process(inputFeature0);
            List<Ssd320finalmetadata.DetectionResult> detectionResultList = outputs.getDetectionResultList();

            List<Overlay.PanelsV2> initPanelsList = panel.getPanelsV2();

            HashMap<String, Float> scoreHashMap = new HashMap<>();

            // Labels the detector did not report are absent from the map, so the threshold check
            // later skips those panels.
            for (Ssd320finalmetadata.DetectionResult result : detectionResultList) {
                String category = result.getCategoryAsString();
                float score = result.getScoreAsFloat();

                // If one category is detected more than once, its highest score is kept.
                scoreHashMap.merge(category, score, Math::max);
            }

            // Releases model resources if no longer used.
            model.close();

            return calculateResultForDetectionModel(initPanelsList, scoreHashMap);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when at least one overlay panel's label was detected with a score at or above
     * that panel's threshold. For example, with threshold 0.6, a best score of 0.72 passes and
     * 0.55 does not.
     */
    private static boolean calculateResultForDetectionModel(List<Overlay.PanelsV2> initPanelsList, HashMap<String, Float> scoreHashMap) {
        boolean result = false;
        for (int i = 0; i < initPanelsList.size(); i++) {
            Overlay.PanelsV2 panel = initPanelsList.get(i);
            Log.d(TAG, String.format("panel: %s", panel.getPanel()));
            Log.d(TAG, String.format("score: %s", scoreHashMap.get(panel.getPanel())));

            Log.d(TAG, String.format("threshold: %s", panel.getThreshold()));
            try {
                // Checking the key first means the score is read only for labels the detector
                // reported.
                if (scoreHashMap.containsKey(panel.getPanel())) {
                    Float score = scoreHashMap.get(panel.getPanel());
                    Objects.requireNonNull(score);
                    if (score >= panel.getThreshold().floatValue()) {
                        result = true;
                    }
                }
            } catch (NoSuchElementException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns true when any overlay panel's label has the classifier's top score. For example,
     * with cabin 0.1, vin 0.8 and roof 0.1, a "vin" panel passes and a "roof" panel fails.
     */
    private static boolean calculateResultForClassifierModel(List<Overlay.PanelsV2> initPanelsList, HashMap<String, Float> scoreHashMap) {
        boolean result = false;

        // On an empty score map, Collections.max throws NoSuchElementException here, before the
        // loop and its try block are reached.
        Float highestScore = Collections.max(scoreHashMap.values());

        Log.d(TAG, String.format("highest score: %s", highestScore));

        for (int i = 0; i < initPanelsList.size(); i++) {
            Overlay.PanelsV2 panel = initPanelsList.get(i);

            Log.d(TAG, String.format("panel: %s", panel.getPanel()));
            Log.d(TAG, String.format("score: %s", scoreHashMap.get(panel.getPanel())));


            try {
                if (scoreHashMap.containsKey(panel.getPanel())) {
                    Float score = scoreHashMap.get(panel.getPanel());
                    Objects.requireNonNull(score);
                    // Float.equals compares exact values, so every label tied with the highest
                    // score counts as a match.
                    if (score.equals(highestScore)) {
                        result = true;
                        Log.d(TAG, "Success");
                    } else {
                        Log.d(TAG, "Failed");
                    }
                }
            } catch (NoSuchElementException e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return result;
    }

}
