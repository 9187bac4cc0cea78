// Stand-in scanning script template, served by the local config server (stubs/com/lorvemex/android/sdk/server).
// The SDK fills the three quoted markers below: "si" with the config for all scanning scripts,
// "in" and "sw" with its own scripts.
(function (config) {
  '$lorvemex_in';
  '$lorvemex_sw';
})('$lorvemex_si');
