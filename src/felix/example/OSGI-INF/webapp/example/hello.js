// Example package file; hello.min.js beside it is served instead while deliverMinified is true.
function hello(name) {
	return "Hello, " + name + "!";
}
