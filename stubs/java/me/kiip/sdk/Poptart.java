// Plain stand-in for the Kiip SDK's me.kiip.sdk.Poptart (a reward; the stand-in gives none).
package me.kiip.sdk;

public class Poptart {
}
