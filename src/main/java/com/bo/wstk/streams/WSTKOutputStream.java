package com.bo.wstk.streams;

/**
 * The stream a struct writes itself to (a WSTKDataOutputStream).
 */
public interface WSTKOutputStream
{
}
