package com.draleren.ambassador.ml;

import android.content.Context;

import androidx.annotation.NonNull;

import org.tensorflow.lite.support.model.Model;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo panel classifier, in the shape of an ML Model Binding class, over the model file
 * "classifier.tflite" of the app's assets. Input: [1, 224, 224, 3] FLOAT32; output: one score per
 * class.
 */
public final class Classifier {

    private static final String MODEL_PATH = "classifier.tflite";

    private final Model mModel;

    private Classifier(Model model) {
        mModel = model;
    }

    /** Loads the model; throws IOException when the assets do not hold it. */
    @NonNull
    public static Classifier newInstance(@NonNull Context context) throws IOException {
        return new Classifier(Model.createModel(context, MODEL_PATH));
    }

    @NonNull
    public Outputs process(@NonNull TensorBuffer inputFeature0) {
        Outputs outputs = new Outputs(mModel);
        mModel.run(new Object[]{inputFeature0.getBuffer()}, outputs.getBuffer());
        return outputs;
    }

    public void close() {
        mModel.close();
    }

    public static class Outputs {

        private final TensorBuffer mOutputFeature0;

        private Outputs(Model model) {
            mOutputFeature0 = TensorBuffer.createFixedSize(model.getOutputTensorShape(0),
                    model.getOutputTensor(0).dataType());
        }

        @NonNull
        public TensorBuffer getOutputFeature0AsTensorBuffer() {
            return mOutputFeature0;
        }

        private Map<Integer, Object> getBuffer() {
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, mOutputFeature0.getBuffer());
            return outputs;
        }
    }
}
