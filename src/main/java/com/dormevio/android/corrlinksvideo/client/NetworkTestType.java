/*
 * Three network test kinds; the constructor keeps none of their numbers.
 */
package com.dormevio.android.corrlinksvideo.client;

public enum NetworkTestType {

    DownloadSpeed(1),
    UploadSpeed(2),
    PingTime(3);

    NetworkTestType(Integer value){

    }
}
