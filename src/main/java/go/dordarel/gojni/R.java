package go.dordarel.gojni;

public final class R {}
