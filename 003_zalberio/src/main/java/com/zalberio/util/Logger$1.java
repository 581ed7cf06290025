package com.zalberio.util;

public class Logger$1
{
}
