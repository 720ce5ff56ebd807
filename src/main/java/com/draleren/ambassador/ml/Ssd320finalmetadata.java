package com.draleren.ambassador.ml;

import android.content.Context;

import androidx.annotation.NonNull;

import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * SSD panel detector, in the shape of an ML Model Binding class, over the model file
 * "ssd320finalmetadata.tflite" of the app's assets. Input: [1, 320, 320, 3] FLOAT32; outputs, in
 * the order of the SSD post-processing: locations, classes, scores, number of detections.
 * Category names come from the label file packed in the model's metadata; without one a category
 * is its class index.
 */
public final class Ssd320finalmetadata {

    private static final String MODEL_PATH = "ssd320finalmetadata.tflite";

    private final Model mModel;
    private final List<String> mLabels;

    private Ssd320finalmetadata(Model model) {
        mModel = model;
        mLabels = readLabels(model.getData());
    }

    /** Loads the model; throws IOException when the assets do not hold it. */
    @NonNull
    public static Ssd320finalmetadata newInstance(@NonNull Context context) throws IOException {
        return new Ssd320finalmetadata(Model.createModel(context, MODEL_PATH));
    }

    @NonNull
    public Outputs process(@NonNull TensorBuffer inputFeature0) {
        Outputs outputs = new Outputs(mModel, mLabels);
        mModel.run(new Object[]{inputFeature0.getBuffer()}, outputs.getBuffer());
        return outputs;
    }

    public void close() {
        mModel.close();
    }

    /**
     * Metadata files are packed as a zip archive after the model itself; the first .txt entry is
     * the label map, one label per line.
     */
    private static List<String> readLabels(ByteBuffer model) {
        ByteBuffer data = model.duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        for (int i = 0; i + 4 <= bytes.length; i++) {
            // local file header "PK\3\4"
            if (bytes[i] != 'P' || bytes[i + 1] != 'K' || bytes[i + 2] != 3 || bytes[i + 3] != 4) {
                continue;
            }
            try (ZipInputStream zip = new ZipInputStream(
                    new ByteArrayInputStream(bytes, i, bytes.length - i))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().endsWith(".txt")) {
                        List<String> labels = new ArrayList<>();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            labels.add(line.trim());
                        }
                        return labels;
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // not an archive at this offset; look further
            }
        }
        return new ArrayList<>();
    }

    public static class Outputs {

        private final TensorBuffer mLocations;
        private final TensorBuffer mClasses;
        private final TensorBuffer mScores;
        private final TensorBuffer mNumberOfDetections;
        private final List<String> mLabels;

        private Outputs(Model model, List<String> labels) {
            mLocations = createOutput(model, 0);
            mClasses = createOutput(model, 1);
            mScores = createOutput(model, 2);
            mNumberOfDetections = createOutput(model, 3);
            mLabels = labels;
        }

        private static TensorBuffer createOutput(Model model, int index) {
            return TensorBuffer.createFixedSize(model.getOutputTensorShape(index),
                    model.getOutputTensor(index).dataType());
        }

        /** The detections the model reports, in its order. */
        @NonNull
        public List<DetectionResult> getDetectionResultList() {
            float[] classes = mClasses.getFloatArray();
            float[] scores = mScores.getFloatArray();
            int count = Math.min((int) mNumberOfDetections.getFloatValue(0),
                    Math.min(classes.length, scores.length));
            List<DetectionResult> results = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int index = (int) classes[i];
                String category = index >= 0 && index < mLabels.size()
                        ? mLabels.get(index) : String.valueOf(index);
                results.add(new DetectionResult(category, scores[i]));
            }
            return results;
        }

        private Map<Integer, Object> getBuffer() {
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, mLocations.getBuffer());
            outputs.put(1, mClasses.getBuffer());
            outputs.put(2, mScores.getBuffer());
            outputs.put(3, mNumberOfDetections.getBuffer());
            return outputs;
        }
    }

    public static class DetectionResult {

        private final String mCategory;
        private final float mScore;

        private DetectionResult(String category, float score) {
            mCategory = category;
            mScore = score;
        }

        @NonNull
        public String getCategoryAsString() {
            return mCategory;
        }

        public float getScoreAsFloat() {
            return mScore;
        }
    }
}
