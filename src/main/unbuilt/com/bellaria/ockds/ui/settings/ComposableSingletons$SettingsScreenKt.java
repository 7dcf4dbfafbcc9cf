/*
 * Holds thirteen composable lambdas as static singletons, each built once when the class
 * initializes. Every use then shares one instance instead of getting a new lambda on each
 * composition. Each field wraps an instance of one of two lambda classes built with an integer
 * argument. That integer is all that tells apart the fields that use the same class.
 */
package com.bellaria.ockds.ui.settings;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.bellaria.ockds.update.ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0;

import kotlin.coroutines.CombinedContext$$ExternalSyntheticLambda0;

public abstract class ComposableSingletons$SettingsScreenKt {
    /**
     * composableLambdaInstance takes the group key first and the tracked flag second. Every field
     * here passes false and a key no other field uses, so a new entry needs a fresh key.
     */
    public static final ComposableLambda _lambda$_1820323590 = ComposableLambdaKt.composableLambdaInstance(-1820323590, false, new CombinedContext$$ExternalSyntheticLambda0(3));
    public static final ComposableLambda _lambda$_36602629 = ComposableLambdaKt.composableLambdaInstance(-36602629, false, new CombinedContext$$ExternalSyntheticLambda0(6));
    public static final ComposableLambda _lambda$_57730919 = ComposableLambdaKt.composableLambdaInstance(-57730919, false, new CombinedContext$$ExternalSyntheticLambda0(7));
    /**
     * A positive key gives a field name of lambda$ plus the key, as with 2128763698 here. A
     * negative key gives _lambda$_ plus its digits without the sign.
     */
    public static final ComposableLambda lambda$2128763698 = ComposableLambdaKt.composableLambdaInstance(2128763698, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(11));
    public static final ComposableLambda _lambda$_335400655 = ComposableLambdaKt.composableLambdaInstance(-335400655, false, new CombinedContext$$ExternalSyntheticLambda0(8));
    public static final ComposableLambda lambda$1922252442 = ComposableLambdaKt.composableLambdaInstance(1922252442, false, new CombinedContext$$ExternalSyntheticLambda0(9));
    public static final ComposableLambda _lambda$_733114105 = ComposableLambdaKt.composableLambdaInstance(-733114105, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(12));
    public static final ComposableLambda lambda$1476482743 = ComposableLambdaKt.composableLambdaInstance(1476482743, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(7));
    public static final ComposableLambda lambda$1862345145 = ComposableLambdaKt.composableLambdaInstance(1862345145, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(8));
    public static final ComposableLambda _lambda$_1994602050 = ComposableLambdaKt.composableLambdaInstance(-1994602050, false, new CombinedContext$$ExternalSyntheticLambda0(4));
    public static final ComposableLambda _lambda$_1801670849 = ComposableLambdaKt.composableLambdaInstance(-1801670849, false, new CombinedContext$$ExternalSyntheticLambda0(5));
    public static final ComposableLambda _lambda$_1580062581 = ComposableLambdaKt.composableLambdaInstance(-1580062581, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(9));
    public static final ComposableLambda _lambda$_1829826167 = ComposableLambdaKt.composableLambdaInstance(-1829826167, false, new ComposableSingletons$AppUpdateCardKt$$ExternalSyntheticLambda0(10));
}
