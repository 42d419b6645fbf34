package androidx.lifecycle

abstract class l0_2

interface m0_2
