/*
 * Stand-in for the face SDK's HTTP result (outside code, not here): the answer's bytes and
 * HttpRequestHelper's outcome (0 answered, 1 failed).
 */
package com.ralnevio.common.http;

public class RequestResponseData {
    public byte[] buffer;
    public int command;
}
