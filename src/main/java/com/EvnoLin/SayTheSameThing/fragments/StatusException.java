/*
 * An HttpException subtype adding no members, distinguishable only by its type.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import org.apache.http.HttpException;

public class StatusException extends HttpException {
}
