package de.galvodor.gesture;

/**
 * Engine run states as reported by native code; converted through ExternalEnums.from.
 */
enum InternalActivationState
{
  /** the engine instance is running, but delivering no events */
  ACTIVE,

  /** the engine instance is not running */
  INACTIVE

}
