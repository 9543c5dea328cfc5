// Stand-in for FML's net.neoforged.fml.IExtensionPoint: marker for extensions a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {}
