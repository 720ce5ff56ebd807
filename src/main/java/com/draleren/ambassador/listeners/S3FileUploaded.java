package com.draleren.ambassador.listeners;

/**
 * Outcome and progress (percent) of a file upload to S3.
 */
public interface S3FileUploaded {

    void success();

    void error();

    void setProgress(int progress);
}
