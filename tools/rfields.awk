# Reads an R.java (committed, decimal ids) or an aapt R.txt; prints "type name value" lines,
# int values as 0x%08x for resource ids, plain decimal for styleable indexes,
# int[] values as a comma list of 0x%08x.
function hex(v) { v = v + 0; return sprintf("0x%08x", v) }
function nh(s) { s = tolower(s); sub(/^0x/, "", s); while (length(s) < 8) s = "0" s; return "0x" s }
FILENAME ~ /\.txt$/ {
  # aapt R.txt: "int attr layoutManager 0x7f04025e" / "int[] styleable X { 0x.., 0x.. }"
  if ($1 == "int") { print $2, $3, ($2 == "styleable" ? $4 : nh($4)); next }
  if ($1 == "int[]") { s = ""; for (i = 5; i < NF; i++) { x = $i; sub(/,$/, "", x); s = s (s == "" ? "" : ",") nh(x) }
                       print $2 "[]", $3, s; next }
  next
}
/public static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6); next }
/public static (final )?int [A-Za-z0-9_]+ *= *-?[0-9]+;/ {
  line = $0; sub(/^[ \t]*public static (final )?int /, "", line); split(line, kv, /[ =;]+/)
  print t, kv[1], (t == "styleable" ? kv[2] : hex(kv[2])); next
}
/public static (final )?int\[\] [A-Za-z0-9_]+ *= *\{/ {
  line = $0; sub(/^[ \t]*public static (final )?int\[\] /, "", line); name = line; sub(/ *=.*/, "", name)
  sub(/^[^{]*\{ */, "", line); sub(/ *\}.*/, "", line); n = split(line, a, / *, */); s = ""
  for (i = 1; i <= n; i++) if (a[i] != "") s = s (s == "" ? "" : ",") hex(a[i])
  print t "[]", name, s; next
}
