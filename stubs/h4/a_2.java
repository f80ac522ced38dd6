// Stand-in for the product of a storage-cipher factory (flutter_secure_storage-like); only returned.
package h4;

public class a_2 {
}
