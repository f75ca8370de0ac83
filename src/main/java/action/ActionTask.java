package action;

import s6.l_2;

/** The step listener: called with each step's intensity as a Float. */
public interface ActionTask extends l_2 {
}
