package com.miraria.globalmessenger.client.fire119.map;

import com.miraria.globalmessenger.client.fire119.patient.PatientResultResponse;

/**
 * Answer of the forgot-password request: the same success flag and message as the other
 * fire-service form answers.
 */
public class ForgotPasswordResponse extends PatientResultResponse {
}
