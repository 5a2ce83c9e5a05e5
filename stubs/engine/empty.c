/*
 * Stand-in for the engine's support libraries c++_shared, cryptotsc, ssltsc and srtp:
 * CiceroEngineJni loads them before the engine, and the stand-in engine needs nothing from them,
 * so each is built from this empty file.
 */
