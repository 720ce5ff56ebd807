/*
 * Exercises AmbassadorApp's HTTP helpers and its S3 upload against the test backend. The Answer
 * listener records the outcome, body, url and thread of each callback. request uses the
 * three-argument overload when method is 0 and the five-argument one otherwise, then idles until
 * an answer arrives. The first test checks that a next-stage move advances the task and that
 * repeating it is refused. It also checks GET answers, non-2xx failure and which thread each
 * overload answers on. The second checks that an upload stores the file body and metadata, and
 * that a missing file ends in the error callback.
 */
package com.draleren.ambassador.controllers;

import android.os.Looper;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.draleren.ambassador.AppTest;
import com.draleren.ambassador.BuildConfig;
import com.draleren.ambassador.backend.Backend;
import com.draleren.ambassador.constants.Urls;
import com.draleren.ambassador.listeners.OnHttpRequestCompleted;
import com.draleren.ambassador.listeners.S3FileUploaded;
import com.draleren.ambassador.utils.UtilityMethods;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AmbassadorAppTest extends AppTest {

    /** Answers of one request: [success?, text, url, on the main thread?]. */
    private static final class Answer implements OnHttpRequestCompleted {
        /**
         * A flat list with four entries per callback: success at index 0, body at 1, url at 2 and
         * whether it ran on the main thread at 3; the tests read only the first answer.
         */
        final List<Object> mGot = new ArrayList<>();

        @Override
        public void onSuccess(String string, String url) {
            record(true, string, url);
        }

        @Override
        public void onFailure(String string, String url) {
            record(false, string, url);
        }

        /**
         * Synchronized because a callback can run on a worker thread while the test thread polls
         * done().
         */
        private synchronized void record(boolean success, String text, String url) {
            mGot.add(success);
            mGot.add(text);
            mGot.add(url);
            // On a worker thread with no looper, myLooper() returns null, so this records false.
            mGot.add(Looper.myLooper() == Looper.getMainLooper());
        }

        synchronized boolean done() {
            return !mGot.isEmpty();
        }

        JSONObject json() throws Exception {
            // Parses the body at index 1 as JSON; the stale-move check relies on the refusal body
            // being JSON too.
            return new JSONObject((String) mGot.get(1));
        }
    }

    private static Answer request(String url, String body, int method) {
        Answer answer = new Answer();
        // 0 selects the three-argument overload; any other value goes to the five-argument
        // overload with a null first argument, using 1 for GET and 2 for POST as the calls below
        // do.
        if (method == 0) {
            AmbassadorApp.getInstance().httpJsonRequest(url, body, answer);
        } else {
            AmbassadorApp.getInstance().httpJsonRequest(null, url, body, answer, method);
        }
        idleUntil(url, answer::done);
        return answer;
    }

    @Test
    public void requestsGetComputedAnswersAndMoveTheTaskOn() throws Exception {
        signIn("9876543210", "arjun123");
        BACKEND.taskAt(101, 1001, 7);

        // POST (5 arguments): accepting the offer moves task 1001 from screen 7 to 17, on the main thread.
        String move = UtilityMethods.getNextMoveJson(1001, 12.97, 77.59, 1).toString();
        Answer next = request(Urls.REQUEST_NEXT_STAGE, move, 2);
        assertEquals(Urls.REQUEST_NEXT_STAGE, next.mGot.get(2));
        assertEquals(true, next.mGot.get(3));
        JSONObject task = next.json().getJSONObject("data").getJSONObject("task");
        assertEquals(17, task.getInt("screen_id"));
        assertEquals(2, task.getInt("queue_state"));
        assertEquals(1, BACKEND.getStageInputs(1001).getAsJsonObject("7").get("queue_state").getAsInt());

        // The same move again is stale: refused with success false and the server's message.
        JSONObject stale = request(Urls.REQUEST_NEXT_STAGE, move, 2).json();
        assertFalse(stale.getBoolean("success"));
        assertTrue(stale.getString("msg"), stale.getString("msg").contains("state 2"));

        // GET (5 arguments): the limits of the account's country.
        Answer temperature = request(String.format(Urls.TEMPERATURE_UNIT, 101), null, 1);
        assertEquals("99.5", temperature.json().getJSONObject("data").getString("temp_max_value"));

        // GET (3 arguments): answered on the worker thread.
        Answer canCall = request(String.format(Urls.CAN_CALL_CONFIRMATION_URL, 101), null, 0);
        assertEquals(true, canCall.mGot.get(0));
        // The three-argument overload calls back off the main thread, while the five-argument
        // calls above record true.
        assertEquals(false, canCall.mGot.get(3));
        assertTrue(canCall.json().getJSONObject("data").getBoolean("can_make_call"));

        // A status other than 2xx fails.
        Answer missing = request(Urls.BASE_URL + "no/such/route", null, 1);
        assertEquals(false, missing.mGot.get(0));
        // A non-2xx status goes to onFailure, still delivered on the main thread for the
        // five-argument overload.
        assertEquals(true, missing.mGot.get(3));
    }

    @Test
    public void uploadPutsTheFileWithItsMetadata() throws Exception {
        File file = new File(app().getFilesDir(), "1001_7_5.jpg");
        // A small byte array serves as the file body, so the stored object can be compared byte
        // for byte.
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addUserMetadata("queue_state", "5");
        List<String> calls = new ArrayList<>();
        S3FileUploaded callback = new S3FileUploaded() {
            @Override
            public void success() {
                calls.add("success");
            }

            @Override
            public void error() {
                calls.add("error");
            }

            @Override
            public void setProgress(int progress) {
            }
        };
        // The object key is the second argument, a slash, then the file name: 1001/1001_7_5.jpg.
        AmbassadorApp.getInstance().uploadFileToS3(BuildConfig.AWS_BUCKET, "1001", file.getName(), file, callback, metadata);
        idleUntil("the upload", () -> !calls.isEmpty());
        assertEquals("success", calls.get(0));
        Backend.StoredObject object = BACKEND.getObject(BuildConfig.AWS_BUCKET, "1001/1001_7_5.jpg");
        assertArrayEquals(Files.readAllBytes(file.toPath()), object.getBody());
        // The user metadata is stored with the object and comes back as "5".
        assertEquals("5", object.getMetadata().get("queue_state"));

        // A file that is not there is reported as an error.
        AmbassadorApp.getInstance().uploadFileToS3(BuildConfig.AWS_BUCKET, "", "gone.jpg",
                new File(app().getFilesDir(), "gone.jpg"), callback, null);
        idleUntil("the failed upload", () -> calls.size() == 2);
        assertEquals("error", calls.get(1));
    }
}
