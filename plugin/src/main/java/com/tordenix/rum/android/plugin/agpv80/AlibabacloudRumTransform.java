/*
 * Supplies the instrumentation factory used on Android Gradle Plugin 8 and later. Every class is
 * accepted for instrumentation, and each one gets an AlibabacloudRumClassAdapter wrapped around
 * the next visitor in the chain, so the adapter's edits pass on down that chain.
 */
package com.tordenix.rum.android.plugin.agpv80;

import com.tordenix.rum.android.plugin.asm.AlibabacloudRumClassAdapter;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.objectweb.asm.ClassVisitor;

public abstract class AlibabacloudRumTransform implements AsmClassVisitorFactory<InstrumentationParameters.None> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor classVisitor) {
      return new  AlibabacloudRumClassAdapter(classVisitor);
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        return true;
    }
}
