/*
 * Names three social networks as fixed enum constants.
 */
package com.EvnoLin.SayTheSameThing.data;

public enum SocialNetwork {
      FACEBOOK, 
      GOOGLE,
      GAMECENTER
}
