package de.galvodor.gesture;

/**
 * Internal palm directions; the PALM_FACING_ prefix is dropped in the public
 * AirmousePalmDirection.
 */
enum InternalAirmousePalmDirection
{
  /** hand is in front of array, palm part facing the floor */
  PALM_FACING_DOWNWARDS,

  /** hand is in front of array, palm part facing the side board */
  PALM_FACING_SIDEWAYS,

  /** hand is in front of array, palm part facing the cieling */
  PALM_FACING_UPWARDS,

  /** palm orientation inconclusive */
  INCONCLUSIVE
}
