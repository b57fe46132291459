package com.calnelor.ultraman.bpm.support.basic;

/**
 * Base of the BPM support controllers.
 */
public class BaseController {
}
