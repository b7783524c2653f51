/*
 * Wraps crypto steps so that each one logs its start and success and, on failure, its exception
 * chain. A failure is rethrown as a StageFailure that carries the stage name. Nested calls pass an
 * inner StageFailure through unchanged, so the innermost stage is the one reported and named.
 */
package com.lorlatec;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

/** Diagnostics for crypto stages: logs stage names, exception types and top stack frames. */
public final class PairingDiagnostics {
    public interface Operation<T>{ T run() throws Exception; }

    public static final class StageFailure extends IOException {
        StageFailure(String stage,Exception cause){super("stage="+stage+"; error="+cause.getClass().getSimpleName(),cause);}
    }

    /**
     * A StageFailure thrown from inside op has already been reported by an inner call, so it is
     * rethrown as is instead of being logged and wrapped a second time.
     */
    public static <T> T call(String stage,Consumer<String> log,Operation<T> op)throws Exception{
        log.accept("Криптография: "+stage+" — начало.");
        try{T value=op.run();log.accept("Криптография: "+stage+" — OK.");return value;}
        catch(Exception e){ if(e instanceof StageFailure)throw e; report(stage,e,log); throw new StageFailure(stage,e);}
    }

    /**
     * Logs the error and then its causes, each with up to six top stack frames.
     */
    public static void report(String stage,Throwable error,Consumer<String> log){
        log.accept("Диагностика: stage="+stage+"; type="+error.getClass().getName());
        Set<Throwable> seen=Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current=error;
        // Stops after four throwables (the error plus three causes), at the end of the chain, or
        // when the identity set meets a throwable it has already seen, which guards against cause
        // cycles.
        for(int depth=0;current!=null&&depth<4&&seen.add(current);current=current.getCause(),depth++){
            if(depth>0)log.accept("Причина #"+depth+": "+current.getClass().getName());
            StackTraceElement[] trace=current.getStackTrace();
            for(int i=0;i<Math.min(trace.length,6);i++){
                StackTraceElement e=trace[i];
                log.accept("  at "+e.getClassName()+"."+e.getMethodName()+":"+e.getLineNumber());
            }
        }
    }
}
