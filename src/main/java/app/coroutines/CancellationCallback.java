package app.coroutines;

import d7.h_2;

import g6.g_2;

import s6.l_2;

import z3.u_2;

/**
 * Mode 0 calls cancel(false) on the target; every other mode resumes the target with g_2.a. The
 * cause argument is not read.
 */
public final class CancellationCallback implements l_2 {
    public final int mode;
    public final Object target;

    public CancellationCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object g(Object cause) {
        switch (this.mode) {
            // Both branches return the same value whatever the cause was.
            case 0 -> {
                ((u_2)this.target).cancel(false);
                return g_2.a;
            }
            default -> {
                ((h_2)this.target).resumeWith(g_2.a);
                return g_2.a;
            }
        }
    }
}
