/*
 * Checked exception with no fields or methods, visible only inside this package.
 */
package pp2d.emulator;

class AddressErrorTrap extends Exception
{
}
