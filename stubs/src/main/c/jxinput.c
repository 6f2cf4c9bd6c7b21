/*
 * Stand-in for jxinput.dll, the native half of the JXInput joystick library. Joystick's static
 * block loads it; the Java stand-in in de.hardcode.jxinput does the work, so it holds nothing.
 */
typedef int jxinput_stand_in;
