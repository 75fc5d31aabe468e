package com.bo.wstk.streams;

/**
 * The stream a struct reads itself from (a WSTKDataInputStream).
 */
public interface WSTKInputStream
{
}
