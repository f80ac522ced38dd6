// Stand-in for a storage-cipher request; only passed through.
package g4;

public class d_2 {
}
