package com.quasarix.otoreport;

// Declared by the screens; holds nothing yet
public class ScreenExtension {
}
